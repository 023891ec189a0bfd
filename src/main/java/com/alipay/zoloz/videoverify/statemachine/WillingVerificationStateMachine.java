/*
 * Runs the willing-verification flow as a state machine whose states are inner classes. Each
 * state's handleMessage maps a message to the next state, and any message a state does not take
 * falls through to the base handler, which moves to ErrorState carrying the exception from the
 * latest sendMessage. sendMessage records each message, then either runs the transition directly
 * or posts it to the machine's own handler thread. updateState ignores a transition to the same
 * class, tells callbacks about the new state, assigns it and records it; ErrorState additionally
 * posts onStateError. getState(true) waits briefly for queued work, reset returns to IdleState,
 * and release ends the thread.
 */
package com.alipay.zoloz.videoverify.statemachine;

import android.os.Handler;
import android.os.HandlerThread;

import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.videoverify.WillingVerificationRecorder;
import com.alipay.zoloz.zface.services.ZFaceRecordService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class WillingVerificationStateMachine {

    /**
     * Writes to the record service only when both the service manager and the service exist;
     * otherwise nothing is recorded. A null metaInfo uses the single-argument write.
     */
    protected void record(String actionType, Map<String, String> metaInfo) {
        BioServiceManager bioServiceManager = BioServiceManager.getCurrentInstance();
        if (bioServiceManager != null) {
            ZFaceRecordService recordService = bioServiceManager.getBioService(ZFaceRecordService.class);
            if (recordService != null) {
                if (metaInfo == null) {
                    recordService.write(actionType);
                } else {
                    recordService.write(actionType, metaInfo);
                }
            }
        }
    }

    public enum WillingVerificatiionMessage {
        MESSAGE_INIT,                           // init success from IdleState
        MESSAGE_START,                          // start success from InitializedState or StopState
        MESSAGE_CHECKING_FACE_PASS,             // check face pass from CheckingFaceState
        MESSAGE_LOST_FACE,                      // no face found from AskingQuestionState, WaitingForAgreementState, NoVoiceState or VoiceNotMatchState (ignored in CheckingFaceState)
        MESSAGE_WAITING_FOR_AGREEMENT,          // start waiting for agreement state from AskingQuestion, VoiceNotMatchState and NoVoiceState
        MESSAGE_QUESTION_PASS,                  // recognize pass from WaitingForAgreementState
        MESSAGE_QUESTION_TIMEOUT,               // recognize timeout from WaitingForAgreementState
        MESSAGE_QUESTION_FAIL,                  // recognize fail from WaitingForAgreementState
        MESSAGE_STOP,                           // stop success from RunningState, FailedState or SuccessState
        MESSAGE_FINALIZE,                       // finalize success from InitializedState or StopState
        MESSAGE_ERROR                           // error occur from all state
    }

    public abstract class State {
        /**
         * The fallback for every subclass: a message a state does not handle moves the machine to
         * ErrorState with the field e, which is null when the one-argument sendMessage was used.
         * For example, MESSAGE_START in IdleState leads to ErrorState.
         */
        void handleMessage(WillingVerificatiionMessage msg) {
            updateState(new ErrorState(e));
        }
    }

    public class IdleState extends State {
        @Override
        void handleMessage(WillingVerificatiionMessage msg) {
            if (msg == WillingVerificatiionMessage.MESSAGE_INIT) {
                updateState(new InitializedState());
            } else {
                super.handleMessage(msg);
            }
        }
    }

    public class InitializedState extends State {
        @Override
        void handleMessage(WillingVerificatiionMessage msg) {
            if (msg == WillingVerificatiionMessage.MESSAGE_START) {
                updateState(new CheckingFaceState());
            } else if (msg == WillingVerificatiionMessage.MESSAGE_FINALIZE) {
                updateState(new FinalizedState());
            } else {
                super.handleMessage(msg);
            }
        }
    }
    /**
     * The base class of the in-session states, which adds MESSAGE_STOP leading to StopState. Any
     * other message it does not handle leads to ErrorState.
     */
    public class RunningState extends State {
        @Override
        void handleMessage(WillingVerificatiionMessage msg) {
            if (msg == WillingVerificatiionMessage.MESSAGE_STOP) {
                updateState(new StopState());
            } else {
                super.handleMessage(msg);
            }
        }
    }

    public class CheckingFaceState extends RunningState {
        @Override
        void handleMessage(WillingVerificatiionMessage msg) {
            if (msg == WillingVerificatiionMessage.MESSAGE_CHECKING_FACE_PASS) {
                updateState(new AskingQuestionState());
            } else if (msg == WillingVerificatiionMessage.MESSAGE_LOST_FACE) {
                ;
            } else if (msg == WillingVerificatiionMessage.MESSAGE_QUESTION_TIMEOUT) {
                ;
            } else {
                super.handleMessage(msg);
            }
        }
    }

    public class AskingQuestionState extends RunningState {
        @Override
        void handleMessage(WillingVerificatiionMessage msg) {
            if (msg == WillingVerificatiionMessage.MESSAGE_LOST_FACE) {
                updateState(new CheckingFaceState());
            } else if (msg == WillingVerificatiionMessage.MESSAGE_WAITING_FOR_AGREEMENT) {
                updateState(new WaitingForAgreementState());
            } else {
                super.handleMessage(msg);
            }
        }
    }

    public class WaitingForAgreementState extends RunningState {
        @Override
        void handleMessage(WillingVerificatiionMessage msg) {
            // The answer is decided here: pass leads to SuccessState, timeout to NoVoiceState,
            // fail to VoiceNotMatchState, and a lost face returns to CheckingFaceState.
            if (msg == WillingVerificatiionMessage.MESSAGE_LOST_FACE) {
                updateState(new CheckingFaceState());
            } else if (msg == WillingVerificatiionMessage.MESSAGE_QUESTION_PASS) {
                updateState(new SuccessState());
            } else if (msg == WillingVerificatiionMessage.MESSAGE_QUESTION_TIMEOUT) {
                updateState(new NoVoiceState());
            } else if (msg == WillingVerificatiionMessage.MESSAGE_QUESTION_FAIL) {
                updateState(new VoiceNotMatchState());
            } else {
                super.handleMessage(msg);
            }
        }
    }

    public class NoVoiceState extends RunningState {
        @Override
        void handleMessage(WillingVerificatiionMessage msg) {
            if (msg == WillingVerificatiionMessage.MESSAGE_LOST_FACE) {
                updateState(new CheckingFaceState());
            } else if (msg == WillingVerificatiionMessage.MESSAGE_WAITING_FOR_AGREEMENT) {
                updateState(new WaitingForAgreementState());
            } else {
                super.handleMessage(msg);
            }
        }
    }

    public class VoiceNotMatchState extends RunningState {
        @Override
        void handleMessage(WillingVerificatiionMessage msg) {
            if (msg == WillingVerificatiionMessage.MESSAGE_LOST_FACE) {
                updateState(new CheckingFaceState());
            } else if (msg == WillingVerificatiionMessage.MESSAGE_WAITING_FOR_AGREEMENT) {
                updateState(new WaitingForAgreementState());
            } else {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * These states add no transitions of their own, so they accept only MESSAGE_STOP and turn any
     * other message into ErrorState.
     */
    public class SuccessState extends RunningState {
    }

    public class FailedState extends RunningState {
    }

    public class StopState extends State {
        @Override
        void handleMessage(WillingVerificatiionMessage msg) {
            // StopState accepts finalize or restart, and MESSAGE_ERROR leads to ErrorState. Every
            // other message is ignored rather than treated as an error.
            if (msg == WillingVerificatiionMessage.MESSAGE_FINALIZE) {
                updateState(new FinalizedState());
            } else if (msg == WillingVerificatiionMessage.MESSAGE_START) {
                updateState(new CheckingFaceState());
            } else if (msg == WillingVerificatiionMessage.MESSAGE_ERROR) {
                super.handleMessage(msg);
            }
        }
    }

    public class ErrorState extends State {
        public Exception e;

        public ErrorState(Exception e) {
            this.e = e;
            // The notification is posted when the state object is built, so it runs on the handler
            // thread after the current transition. A repeated MESSAGE_ERROR while in ErrorState
            // therefore calls onStateError again, although updateState keeps the existing state.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (callbacks) {
                        for (IWillingVerificationStateCallback callback : callbacks) {
                            callback.onStateError(ErrorState.this);
                        }
                    }
                }
            });
        }

        @Override
        void handleMessage(WillingVerificatiionMessage msg) {
            if (msg == WillingVerificatiionMessage.MESSAGE_ERROR) {
                super.handleMessage(msg);
            }
        }
    }

    public class FinalizedState extends State {
        @Override
        void handleMessage(WillingVerificatiionMessage msg) {
            // Once finalized, only MESSAGE_ERROR changes the state; every other message is
            // ignored.
            if (msg == WillingVerificatiionMessage.MESSAGE_ERROR) {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * The exception passed with the most recent sendMessage. The default handleMessage reads it
     * when it builds ErrorState.
     */
    private Exception e = null;
    private List<IWillingVerificationStateCallback> callbacks = new ArrayList<>();
    /**
     * Used only as a monitor for wait and notifyAll between getState and the handler thread.
     */
    private ReentrantLock stateLock = new ReentrantLock();
    private HandlerThread handlerThread = new HandlerThread("statemachine");
    private Handler handler;
    private static final String TAG = "StateMachine";
    WillingVerificationRecorder recorder;

    /**
     * The machine's thread starts here, one per instance, and runs until release.
     */
    public WillingVerificationStateMachine(WillingVerificationRecorder recorder) {
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        this.recorder = recorder;
    }

    public void addCallback(IWillingVerificationStateCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void clearCallback(IWillingVerificationStateCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public State getState(boolean sync) {
        // Called off the machine thread, this posts a marker behind the queued transitions and
        // waits up to 800 ms for it, so a pending state change can land first. On the machine
        // thread it returns at once rather than waiting for itself. An interrupt is logged and the
        // current state is returned.
        if (sync && Thread.currentThread().getId() != handlerThread.getId()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (stateLock) {
                        stateLock.notifyAll();
                    }
                }
            });

            try {
                synchronized (stateLock) {
                    stateLock.wait(800);
                }
            } catch (InterruptedException e) {
                BioLog.e(TAG, e);
            }
        }
        return state;
    }

    private State state = new IdleState();

    /**
     * Synchronized on the machine, the same monitor the posted task takes, so transitions never
     * interleave with each other.
     */
    public synchronized void sendMessage(final WillingVerificatiionMessage message) {
        sendMessage(message, null);
    }

    public synchronized void sendMessage(final WillingVerificatiionMessage message, Exception e) {
        BioLog.d(TAG, "sendMessage: " + message + ", curState:" + state.getClass().getSimpleName() + ", e=" + e);
        // e is set now and again when the posted task runs, so that message's transition sees its
        // own exception even if a later sendMessage replaced the field in the meantime.
        this.e = e;
        Map<String, String> map = new HashMap<>();
        map.put("sendMessage", message.name());

        if (e != null) {
            map.put("error", e.getMessage());
        }
        record("willingVerification", map);
        // If the calling thread's id matches the handler thread's id, the message is handled
        // inline; otherwise it is queued on the handler.
        if (Thread.currentThread().getId() == handlerThread.getThreadId()) {
            state.handleMessage(message);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (WillingVerificationStateMachine.this) {
                        WillingVerificationStateMachine.this.e = e;
                        state.handleMessage(message);
                    }
                }
            });
        }
    }

    private void updateState(final State newState) {
        // Only the class is compared. A new CheckingFaceState while already in CheckingFaceState
        // is dropped with no callback and no record.
        if (state.getClass() == newState.getClass()) {
            return;
        }
        synchronized (callbacks) {
            for (IWillingVerificationStateCallback callback : callbacks) {
                // Callbacks run before the assignment, so getState called inside onStateUpdate
                // still returns the old state.
                callback.onStateUpdate(newState);
            }
        }
        state = newState;
        BioLog.d(TAG, "updateState: " + newState.getClass().getSimpleName());
        Map<String, String> map = new HashMap<>();
        map.put("updateState", newState.getClass().getSimpleName());
        record("willingVerification", map);
    }

    public synchronized void reset() {
        state = new IdleState();

        // Drops queued transitions and pending onStateError posts, then wakes any getState caller
        // that is waiting.
        handler.removeCallbacksAndMessages(null);

        synchronized (stateLock) {
            stateLock.notifyAll();
        }
    }

    public void release() {
        synchronized (stateLock) {
            stateLock.notifyAll();
        }
        // Messages already due still run, then state becomes null and the thread ends, so the
        // machine cannot be used afterwards.
        handler.post(new Runnable() {
            @Override
            public void run() {
                state = null;
            }
        });
        handlerThread.quitSafely();
    }


    public interface IWillingVerificationStateCallback {
        void onStateUpdate(State state);

        void onStateError(ErrorState state);
    }
}
