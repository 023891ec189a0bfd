/*
 * Drives WillingVerificationStateMachine through its messages under Robolectric and checks the
 * states it reports. Each onStateUpdate is kept by class name, and each onStateError goes into a
 * queue that tests poll with a timeout. The record service is made current right after
 * construction, so the records the machine writes reach the log that the main path test reads.
 */
package com.alipay.zoloz.videoverify.statemachine

import com.alipay.mobile.security.bio.service.BioServiceManager
import com.alipay.zoloz.videoverify.WillingVerificationRecorder
import com.alipay.zoloz.videoverify.statemachine.WillingVerificationStateMachine.WillingVerificatiionMessage.*
import com.alipay.zoloz.zface.services.ZFaceRecordService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WillingVerificationStateMachineTest {
    private val updates = mutableListOf<String>()
    private val errors = LinkedBlockingQueue<WillingVerificationStateMachine.ErrorState>()
    private val machine = WillingVerificationStateMachine(WillingVerificationRecorder()).apply {
        BioServiceManager.createInstance(ZFaceRecordService())
        addCallback(object : WillingVerificationStateMachine.IWillingVerificationStateCallback {
            override fun onStateUpdate(state: WillingVerificationStateMachine.State) {
                updates.add(state.javaClass.simpleName)
            }

            override fun onStateError(state: WillingVerificationStateMachine.ErrorState) {
                errors.add(state)
            }
        })
    }

    @After
    fun tearDown() {
        machine.release()
    }

    private fun stateName() = machine.getState(true).javaClass.simpleName

    @Test
    fun mainPathReachesFinalizedState() {
        // Each of the eleven messages gives one update. LOST_FACE sends AskingQuestionState back
        // to CheckingFaceState, and QUESTION_FAIL gives VoiceNotMatchState until
        // WAITING_FOR_AGREEMENT returns to waiting.
        for (message in listOf(MESSAGE_INIT, MESSAGE_START, MESSAGE_CHECKING_FACE_PASS, MESSAGE_LOST_FACE,
                MESSAGE_CHECKING_FACE_PASS, MESSAGE_WAITING_FOR_AGREEMENT, MESSAGE_QUESTION_FAIL,
                MESSAGE_WAITING_FOR_AGREEMENT, MESSAGE_QUESTION_PASS, MESSAGE_STOP, MESSAGE_FINALIZE)) {
            machine.sendMessage(message)
        }
        assertEquals("FinalizedState", stateName())
        assertEquals(listOf("InitializedState", "CheckingFaceState", "AskingQuestionState", "CheckingFaceState",
                "AskingQuestionState", "WaitingForAgreementState", "VoiceNotMatchState", "WaitingForAgreementState",
                "SuccessState", "StopState", "FinalizedState"), updates)
        val records = ShadowLog.getLogsForTag("ZFaceRecordService").map { it.msg }
        // Records are the action followed by the map's text, as ZFaceRecordService writes them.
        assertTrue(records.contains("willingVerification {sendMessage=MESSAGE_FINALIZE}"))
        assertTrue(records.contains("willingVerification {updateState=FinalizedState}"))
    }

    @Test
    fun releaseLetsQueuedMessagesRunFirst() {
        val held = CountDownLatch(1)
        // The posted task holds the machine's thread, so both messages are still queued when
        // release is called.
        machine.handler.post { held.await() }
        machine.sendMessage(MESSAGE_INIT)
        machine.sendMessage(MESSAGE_START)
        machine.release()
        held.countDown()
        // Joining for up to 2 s waits for the thread to end; both updates having arrived shows
        // release lets queued messages finish first.
        machine.handler.looper.thread.join(2000)
        assertEquals(listOf("InitializedState", "CheckingFaceState"), updates)
    }

    @Test
    fun unacceptedMessagesFailAndStopStateIgnoresThem() {
        val exception = Exception("not initialized")
        machine.sendMessage(MESSAGE_QUESTION_PASS, exception)
        // QUESTION_PASS is not accepted in the starting state, so the machine moves to ErrorState
        // carrying the very exception sent with the message.
        assertSame(exception, errors.poll(2, TimeUnit.SECONDS)!!.e)
        assertEquals("ErrorState", stateName())

        machine.reset()
        assertEquals("IdleState", stateName())
        for (message in listOf(MESSAGE_INIT, MESSAGE_START, MESSAGE_STOP, MESSAGE_QUESTION_PASS)) {
            machine.sendMessage(message)
        }
        // Once stopped, QUESTION_PASS leaves StopState and reports no error.
        assertEquals("StopState", stateName())
        assertTrue(errors.isEmpty())
    }
}
