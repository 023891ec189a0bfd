package com.alipay.zoloz.videoverify.aliasr

import android.Manifest
import android.os.Handler
import android.os.Looper
import com.alipay.mobile.security.bio.service.BioServiceManager
import com.alipay.zoloz.videoverify.videobox.WillingRecognizer.IWillingRecognizerCallback
import com.alipay.zoloz.zface.services.ZFaceRecordService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import speechservice.SpeechTranscriptionServer
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WillingRecognizerWSTest {
    private val app = RuntimeEnvironment.getApplication()
    private val results = LinkedBlockingQueue<String>()
    private val recognizer = WillingRecognizerWS()
    private lateinit var server: SpeechTranscriptionServer

    @Before
    fun setUp() {
        server = SpeechTranscriptionServer.startLocal()
        BioServiceManager.createInstance(ZFaceRecordService())
        recognizer.setCallback(object : IWillingRecognizerCallback {
            override fun onSuccess(keyword: String) { results.add("success:$keyword") }
            override fun onWrongAnswer(words: String) { results.add("wrong:$words") }
            override fun onNoVoice() { results.add("noVoice") }
            override fun onError(e: Exception) { results.add("error:${e.message}") }
        })
        recognizer.setAccessToken("token")
        recognizer.url = server.url()
    }

    @After
    fun tearDown() {
        server.stop(1000)
    }

    /** Starts a session and returns once the service has started transcription. */
    private fun start(keyword: String) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowLog.clear() // so that the wait below sees this session's TranscriptionStarted, not an earlier one's
        recognizer.init(app, keyword)
        recognizer.recognizeAgreement()
        val deadline = System.currentTimeMillis() + 5000
        // Gives up quietly after 5 s and returns at once when a result such as an error has
        // already come; a later poll is what fails.
        while (results.isEmpty() && !recorded("TranscriptionStarted") && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    /** Starts a session and feeds it as a microphone would: 100 ms chunks, silence first. */
    private fun listen(keyword: String, silentChunks: Int, speech: String): String? {
        start(keyword)
        // silentChunks counts 100 ms chunks: 10 is one second before the speech, 35 is 3.5 s of
        // silence alone.
        repeat(silentChunks) { feed(ByteArray(3200)) }
        if (speech.isNotEmpty()) feed(speech.toByteArray())
        // Releasing before returning lets the same recognizer be initialised again for the next
        // session.
        val result = results.poll(5, TimeUnit.SECONDS)
        recognizer.release()
        return result
    }

    private fun feed(pcm: ByteArray) {
        recognizer.feedMicBuffer(pcm)
        // The real sleep gives other threads time to act; idleFor moves the main looper's clock by
        // the chunk's 100 ms so timers posted there come due.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** A message from the service, as the socket receives it. */
    private fun serverSends(name: String, text: String = "") = recognizer.wsc.onTextReceived(
        """{"header":{"name":"$name","status_text":"$text"},"payload":{"result":"$text","words":[]}}""")

    /** Holds the recognizer's thread while [block] runs, so that all it receives is queued first. */
    private fun whileHeld(block: () -> Unit) {
        // The posted task blocks the handler's thread on the latch, so everything block delivers
        // queues behind it and is handled in order once the latch opens.
        val handler = WillingRecognizerWS::class.java.getDeclaredField("mHandler")
            .apply { isAccessible = true }.get(recognizer) as Handler
        val held = CountDownLatch(1)
        handler.post { held.await() }
        block()
        held.countDown()
    }

    private fun recorded(text: String) =
        ShadowLog.getLogsForTag("ZFaceRecordService").any { it.msg.contains(text) }

    @Test
    fun spokenKeywordIsAccepted() {
        assertEquals("success:I agree", listen("I agree", 10, "I agree."))
        assertTrue(recorded("YOUR_APPKEY_EN"))
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun chineseLocaleUsesChineseAppkey() {
        assertEquals("success:我同意", listen("我同意", 10, "我同意."))
        assertTrue(recorded("YOUR_APPKEY_ZH"))
    }

    @Test
    fun otherWordsOrSilenceAreNotAgreement() {
        assertEquals("wrong:I refuse", listen("I agree", 10, "I refuse."))
        assertEquals("noVoice", listen("I agree", 35, ""))
    }

    @Test
    fun serverEndingTheSessionGivesOneResult() {
        start("I agree")
        whileHeld {
            serverSends("SentenceBegin")
            serverSends("SentenceEnd", "I agree.")
            serverSends("TranscriptionCompleted")
            // A second outcome from this ending would stay queued, make the next start return at
            // once and be what the error check below polls.
            recognizer.wsc.onCloseReceived(1000, "")
        }
        assertEquals("success:I agree", results.poll(5, TimeUnit.SECONDS))
        recognizer.release()

        start("I agree")
        serverSends("TaskFailed", "Gateway:TIMEOUT:audio timeout")
        assertEquals("error:Gateway:TIMEOUT:audio timeout", results.poll(5, TimeUnit.SECONDS))
        // Twelve seconds of main-looper time let any timer the failed session left pending fire;
        // still no further outcome may arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertNull(results.poll(1, TimeUnit.SECONDS))
        recognizer.release()
    }

    @Test
    fun missingPermissionOrServiceIsAnError() {
        // No permission has been granted in this test, so init must report the error before it
        // returns; the untimed poll gives null otherwise.
        recognizer.init(app, "I agree")
        assertEquals("error:init: permission not granted", results.poll())

        server.stop(1000)
        // One silent chunk against a stopped server only needs to end in some error.
        assertTrue(listen("I agree", 1, "")!!.startsWith("error:"))
    }
}
