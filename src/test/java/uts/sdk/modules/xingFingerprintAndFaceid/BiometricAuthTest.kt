/*
 * Checks biometricAuthByJs under Robolectric's biometric shadows, keeping every callback value in
 * one list in the order the callbacks fire, with complete kept as its error code. With strong
 * biometrics the prompt shows the default texts, a rejected finger fails with 9010004 while the
 * prompt stays open, and a matching finger then succeeds. Without them the call fails with 9010001
 * and completes with the same code, and no prompt opens.
 */
package uts.sdk.modules.xingFingerprintAndFaceid

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class BiometricAuthTest {
    private val results = mutableListOf<Any?>()
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
    }

    private fun authenticate() {
        biometricAuthByJs(BiometricAuthOptionsJSONObject().apply {
            success = UTSCallback { results.add(it) }
            fail = UTSCallback { results.add(it) }
            // complete is recorded by errCode, which only a BiometricAuthFail argument allows.
            complete = UTSCallback { results.add("complete:" + (it as BiometricAuthFail).errCode) }
        })
        // Runs the main-looper work the call queued, so a prompt it opens is current before the
        // test looks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun promptRejectsOtherFingersAndAcceptsAMatchingOne() {
        authenticate()
        val prompt = ShadowBiometricPrompt.getCurrentPrompt()!!
        assertEquals("Biometric login for my app", prompt.title)
        assertEquals("Verifying on the line", prompt.description)
        assertEquals("Cancel", prompt.negativeButtonText)

        ShadowBiometricPrompt.failCurrentSessionOnce()
        shadowOf(Looper.getMainLooper()).idle()
        // single: one rejected finger adds just the fail, with no complete after it.
        val fail = results.single() as BiometricAuthFail
        assertEquals(9010004, fail.errCode)
        assertEquals("uts-api", fail.errSubject)

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        val result = results[1] as BiometricAuthResult
        assertEquals(true, result.success)
        assertEquals("success", result.message)
    }

    @Test
    fun deviceWithoutStrongBiometricsFailsWithoutPrompt() {
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(false)
        authenticate()
        assertEquals(9010001, (results[0] as BiometricAuthFail).errCode)
        // After the fail, the only value is the complete carrying the same code.
        assertEquals(listOf("complete:9010001"), results.drop(1))
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }
}
