/*
 * Checks the ZOLOZ plugin functions against ZLZFacade, whose start answers during the call. The
 * success, fail and complete callbacks are logged in one list as name and value pairs, in the
 * order they fire. start idles the main looper after the call so queued callbacks run before the
 * test reads the list.
 */
package uts.sdk.modules.xingZOLOZ

import android.os.Build
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.ap.zoloz.hummer.api.ZLZResponse
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZolozTest {
    private val results = mutableListOf<Pair<String, Any?>>()
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
    }

    private fun start(locale: String?, zlzConfig: String) {
        zolozstartByJs(ZolozStartOptionsJSONObject().apply {
            bizConfig = ZolozBizConfig(locale, zlzConfig, "pubkey")
            success = UTSCallback { results.add("success" to it) }
            fail = UTSCallback { results.add("fail" to it) }
            complete = UTSCallback { results.add("complete" to it) }
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun metaInfoDescribesDeviceAndApp() {
        zolozgetmetainfoByJs(ZolozOptionsJSONObject().apply { success = UTSCallback { results.add("success" to it) } })
        // single: success is called once, already during the call, with no idle needed.
        val metaInfo = results.single().second as String
        assertTrue(metaInfo, metaInfo.contains(Build.MODEL) && metaInfo.contains(activity.packageName))
    }

    @Test
    fun startHandsOverConfigAndReportsCompletedOrInterrupted() {
        start("zh-CN", "config")
        assertEquals(listOf("success", "complete"), results.map { it.first })
        val response = results[0].second as ZLZResponse
        // complete receives the same response object success did.
        assertSame(response, results[1].second)
        assertEquals("SUCCESS", response.retCode)
        // Every bizConfig value is written with String.valueOf, so the Context arrives as its
        // toString.
        assertEquals(activity.toString(), response.extInfo["zlzContext"])
        assertEquals("zh-CN", response.extInfo["zlzLocale"])
        assertEquals("config_realId_native.zip", response.extInfo["chameleon_config_path"])
        assertEquals("pubkey", response.extInfo["public_key"])
        assertEquals("config", response.extInfo["zlzConfig"])

        results.clear()
        start("", "config")
        // An empty locale reaches the facade as en-US.
        assertEquals("en-US", (results[0].second as ZLZResponse).extInfo["zlzLocale"])

        results.clear()
        start("zh-CN", "")
        // An empty zlzConfig makes start interrupt, which the plugin reports through fail and then
        // complete.
        assertEquals(listOf("fail", "complete"), results.map { it.first })
        assertEquals("MISSING_ZLZ_CONFIG", (results[0].second as ZLZResponse).retCode)
    }
}
