/*
 * Runs each job once under Robolectric and prints whatever comes back, so a run's output shows the
 * callbacks in the order they fire. setUp makes an activity current for the plugin functions and
 * registers a record service so recorded events reach the log, which goes to standard output. Each
 * test takes its inputs from system properties with defaults. It then drives the shadows or the
 * local transcription server step by step, idling the main looper so queued callbacks print before
 * the next input.
 */
package com.alipay.zoloz.videoverify.aliasr

import android.Manifest
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.alibaba.fastjson.JSON
import com.alipay.mobile.security.bio.service.BioServiceManager
import com.alipay.zoloz.videoverify.WillingVerificationRecorder
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine
import com.alipay.zoloz.videoverify.videobox.WillingRecognizer.IWillingRecognizerCallback
import com.alipay.zoloz.zface.services.ZFaceRecordService
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLog
import speechservice.SpeechTranscriptionServer
import uts.sdk.modules.xingFingerprintAndFaceid.BiometricAuthOptionsJSONObject
import uts.sdk.modules.xingFingerprintAndFaceid.biometricAuthByJs
import uts.sdk.modules.xingZOLOZ.ZolozBizConfig
import uts.sdk.modules.xingZOLOZ.ZolozOptionsJSONObject
import uts.sdk.modules.xingZOLOZ.ZolozStartOptionsJSONObject
import uts.sdk.modules.xingZOLOZ.zolozgetmetainfoByJs
import uts.sdk.modules.xingZOLOZ.zolozstartByJs
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The callers' part of each job, run under Robolectric: uni-app x for the plugin functions, the
 * rest of the SDK for the willing-verification classes. Inputs come from -D properties; see README.
 */
@RunWith(RobolectricTestRunner::class)
class JobsExample {
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        // The + prefix adds qualifiers such as zh-rCN on top of the current configuration instead
        // of replacing it.
        System.getProperty("qualifiers")?.let { RuntimeEnvironment.setQualifiers("+$it") }
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        // Without a current manager WillingRecognizer.record drops every event; this one sends
        // them through ZFaceRecordService to the log.
        BioServiceManager.createInstance(ZFaceRecordService())
        ShadowLog.stream = System.out
    }

    /**
     * Strings print as they are and other values as fastjson JSON, after the callback's name.
     */
    private fun callback(name: String) = UTSCallback { println("$name: " + if (it is String) it else JSON.toJSONString(it)) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun biometric() {
        // Only the exact value false takes strong biometrics away; otherwise the shadow's own
        // setting stands.
        if (System.getProperty("strongBiometrics") == "false") {
            Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
                .setCanAuthenticate(false)
        }
        biometricAuthByJs(BiometricAuthOptionsJSONObject().apply {
            title = System.getProperty("title")
            desc = System.getProperty("desc")
            cancelText = System.getProperty("cancelText")
            success = callback("success")
            fail = callback("fail")
            complete = callback("complete")
        })
        idle()
        // When the call opened no prompt, as happens without strong biometrics, the test prints no
        // prompt and stops there.
        val prompt = ShadowBiometricPrompt.getCurrentPrompt() ?: return println("no prompt")
        println("prompt: ${prompt.title} / ${prompt.description} / ${prompt.negativeButtonText}")
        // Each word is one attempt. match succeeds; cancel reports ERROR_NEGATIVE_BUTTON with the
        // button's text, as a press of the cancel button would; any other word is a rejected
        // finger. The default tries a wrong finger, then a right one.
        for (finger in System.getProperty("fingers", "other,match").split(",")) {
            println("finger: $finger")
            when (finger) {
                "match" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                "cancel" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON, prompt.negativeButtonText.toString())
                else -> ShadowBiometricPrompt.failCurrentSessionOnce()
            }
            idle()
        }
    }

    @Test
    fun metaInfo() {
        zolozgetmetainfoByJs(ZolozOptionsJSONObject().apply { success = callback("success") })
    }

    @Test
    fun zolozStart() {
        zolozstartByJs(ZolozStartOptionsJSONObject().apply {
            // An unset locale passes null; setting zlzConfig to an empty string makes the facade
            // interrupt with MISSING_ZLZ_CONFIG.
            bizConfig = ZolozBizConfig(System.getProperty("locale"), System.getProperty("zlzConfig", "zlz-config"),
                System.getProperty("rsaPubKey", "rsa-public-key"))
            success = callback("success")
            fail = callback("fail")
            complete = callback("complete")
        })
        idle()
    }

    @Test
    fun agreement() {
        val server = SpeechTranscriptionServer.startLocal()
        // With service=down the server stops before the recognizer connects, so the session meets
        // no service.
        if (System.getProperty("service") == "down") server.stop(1000)
        if (System.getProperty("permission") != "false") {
            shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        }
        val done = CountDownLatch(1)
        val recognizer = WillingRecognizerWS()
        recognizer.setCallback(object : IWillingRecognizerCallback {
            override fun onSuccess(keyword: String) { println("onSuccess: $keyword"); done.countDown() }
            override fun onWrongAnswer(words: String) { println("onWrongAnswer: $words"); done.countDown() }
            override fun onNoVoice() { println("onNoVoice"); done.countDown() }
            override fun onError(e: Exception) { println("onError: $e"); done.countDown() }
        })
        recognizer.setAccessToken(System.getProperty("token", "token"))
        recognizer.url = server.url()
        recognizer.init(activity, System.getProperty("keyword", "I agree"))
        // init may already have called back, as it does without the permission, and then no
        // session is started.
        if (done.count == 0L) return
        recognizer.recognizeAgreement()
        // A microphone's 100 ms chunks of 16 kHz 16-bit PCM: one second of silence, then the speech.
        val chunks = List(10) { ByteArray(3200) } + System.getProperty("speech", "I agree.").toByteArray()
        // The 120 trailing silent chunks allow up to 12 s of audio for the session to end. Each
        // step sleeps 50 ms of real time for other threads and moves the main looper's clock 100
        // ms, so timers posted there come due.
        for (chunk in chunks + List(120) { ByteArray(3200) }) {
            if (done.count == 0L) break
            recognizer.feedMicBuffer(chunk)
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // Waits up to 5 s more for an outcome; if none comes, nothing is printed and the
        // recognizer is still released and the server stopped.
        done.await(5, TimeUnit.SECONDS)
        recognizer.release()
        server.stop(1000)
    }

    @Test
    fun stateMachine() {
        val machine = WillingVerificationStateMachine(WillingVerificationRecorder())
        machine.addCallback(object : WillingVerificationStateMachine.IWillingVerificationStateCallback {
            override fun onStateUpdate(state: WillingVerificationStateMachine.State) {
                println("onStateUpdate: ${state.javaClass.simpleName}")
            }

            override fun onStateError(state: WillingVerificationStateMachine.ErrorState) {
                println("onStateError: ${state.e}")
            }
        })
        val messages = System.getProperty("messages", "INIT,START,CHECKING_FACE_PASS,WAITING_FOR_AGREEMENT," +
                "QUESTION_FAIL,WAITING_FOR_AGREEMENT,QUESTION_PASS,STOP,FINALIZE")
        val error = System.getProperty("error")?.let { Exception(it) }
        // Names come without the MESSAGE_ prefix; an unknown name makes valueOf throw
        // IllegalArgumentException. The same error, null unless -Derror is set, goes with every
        // message.
        for (message in messages.split(",")) {
            machine.sendMessage(WillingVerificationStateMachine.WillingVerificatiionMessage.valueOf("MESSAGE_$message"), error)
        }
        // With the default messages this prints FinalizedState, the state the state-machine test
        // expects after the same transitions.
        println("getState(true): " + machine.getState(true).javaClass.simpleName)
        machine.getState(true) // lets an onStateError that the last message posted run before reset drops it
        machine.reset()
        println("after reset: " + machine.getState(true).javaClass.simpleName)
        machine.release()
    }
}
