/*
 * Streams microphone audio over a WebSocket to a speech transcription service and checks whether
 * the final recognized sentence matches the expected keyword. init chooses an appkey by locale and
 * starts a handler thread. recognizeAgreement opens the socket and arms a 10 s timeout and a 3 s
 * no-voice timer; onOpen sends StartTranscription. Server messages are parsed on the handler
 * thread, and TranscriptionStarted lets feedMicBuffer forward audio. A non-empty SentenceEnd, the
 * timeout, completion, close or a socket error all lead to handleResultRunnable, which closes the
 * socket and reports success, wrong answer or no voice through callback. isSocketStarted,
 * isRecognizing, sentence and wsc are shared between the socket callbacks and the handler thread.
 */
package com.alipay.zoloz.videoverify.aliasr;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.mobile.security.bio.utils.StringUtil;
import com.alipay.zoloz.utils.AppUtils;
import com.alipay.zoloz.videoverify.aliasr.auth.bean.Message;
import com.alipay.zoloz.videoverify.aliasr.auth.bean.Result;
import com.alipay.zoloz.videoverify.videobox.WillingRecognizer;

import dev.gustavoavila.websocketclient.WebSocketClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

public class WillingRecognizerWS extends WillingRecognizer {
    private static final String TAG = "WillingRecognizerWS";
    /**
     * Every timer and every server message runs on this handler, so they never overlap. It is
     * created in init, so init must run before recognizeAgreement, stop, reset or release.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * One of these two keys is copied into appkey by init according to locale. A later setAppkey
     * call overrides that choice.
     */
    private String appkey_zh = "YOUR_APPKEY_ZH";
    private String appkey_en = "YOUR_APPKEY_EN";
    private String appkey;
    /**
     * A fresh 32-hex-digit id (a UUID without dashes) is made for each recognizeAgreement call.
     * StartTranscription and StopTranscription carry the same id.
     */
    private String task_id;
    /**
     * Sent as the token query parameter when the socket is built, so it must be set before
     * recognizeAgreement.
     */
    private String accessToken = "";

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }


    String url = "wss://nls-gateway-ap-southeast-1.aliyuncs.com/ws/v1";
    /**
     * True only from TranscriptionStarted until stop, close, failure or reset. It gates both audio
     * forwarding and StopTranscription.
     */
    private boolean isSocketStarted = false;

    /**
     * 阿里云语音识别sdk没有回任何消息的注册回调
     */
    private Runnable noVoiceRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRecognizing) {
                mHandler.removeCallbacksAndMessages(null);
                isRecognizing = false;
                reset();
                callback.onNoVoice();
            }
        }
    };
    /**
     * 识别超时，调用`stop`方法
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRecognizing) {
                mHandler.removeCallbacksAndMessages(null);
                isRecognizing = false;
                stop();
            }
        }
    };
    /**
     * 关闭连接并处理最后一句识别结果
     */
    private Runnable handleResultRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacksAndMessages(null);
            reset();
            handleResult(sentence);
        }
    };
    /**
     * Holds the latest SentenceEnd message. It is cleared on SentenceBegin and written only on the
     * handler thread.
     */
    Result sentence;


    @Override
    public void init(Context context, String keyword) {
        // On a missing microphone permission, no handler thread or state is created and the error
        // goes straight to callback.
        if (
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) {
            callback.onError(new Exception("init: permission not granted"));
            return;
        }
        this.context = context;
        this.keyword = keyword;
        mHandlerThread = new HandlerThread("process_thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        this.locale = AppUtils.getHummerLocale(context);
        BioLog.e(TAG, "init: locale=" + locale);

        // For example, a locale of zh_CN selects the zh key and en_US selects the en key.
        if (locale.toString().startsWith("zh")) {
            this.appkey = appkey_zh;
        } else {
            this.appkey = appkey_en;
        }

    }

    @Override
    public void recognizeAgreement() {
        try {
            task_id = UUID.randomUUID().toString();
            task_id = task_id.replace("-", "");
            // Audio passed to feedMicBuffer before the server answers TranscriptionStarted is
            // dropped.
            wsc = buildWebSocketClient();
            wsc.connect();
            isRecognizing = true;
            // Each timer is removed before it is posted, so a repeated call leaves only one
            // pending copy of each.
            mHandler.removeCallbacks(timeoutRunnable);
            mHandler.postDelayed(timeoutRunnable, 10000);
            mHandler.removeCallbacks(noVoiceRunnable);
            mHandler.postDelayed(noVoiceRunnable, 3000);
            record("recognizeAgreement", TAG);
        } catch (URISyntaxException e) {
            callback.onError(new Exception("start WillingRecognizer failed"));
        }
    }

    @Override
    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
        // Drops every pending timer and queued task, then allows the server one second before the
        // last sentence is handled.
        mHandler.postDelayed(handleResultRunnable, 1000);
        // StopTranscription is sent only after the server confirmed the start. The flag is cleared
        // first so audio stops flowing and a second stop does not send the message again.
        if (wsc != null && isSocketStarted) {
            isSocketStarted = false;
            Message m = new Message();

            m.header = new Message.Header();
            m.header.appkey = appkey;
            m.header.namespace = "SpeechTranscriber";
            m.header.name = "StopTranscription";
            m.header.task_id = task_id;
            m.header.message_id = UUID.randomUUID().toString().replace("-", "");
            wsc.send(JSON.toJSONString(m));
            record(m.header.name, null);
        }
    }

    @Override
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        // quitSafely lets already-due tasks run and then ends the thread, so the recognizer cannot
        // be used again.
        mHandlerThread.quitSafely();
    }

    @Override
    public void reset() {
        if (wsc != null) {
            try {
                wsc.close(0, 0, "");
                isSocketStarted = false;
            } catch (Throwable t) {
                BioLog.e(TAG, "release: ", t);
            } finally {
                // Clearing wsc in finally makes feedMicBuffer stop sending even when close throws.
                wsc = null;
            }
        }
        isRecognizing = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    WebSocketClient wsc;

    private WebSocketClient buildWebSocketClient() throws URISyntaxException {
        // A URISyntaxException here reaches recognizeAgreement, which reports it as onError.
        WebSocketClient webSocketClient = new WebSocketClient(new URI(url + "?token=" + accessToken)) {
            @Override
            public void onOpen() {

                // Declares the audio as 16 kHz PCM, so feedMicBuffer must be given data in that
                // format.
                Message m = new Message();

                m.header = new Message.Header();
                m.payload = new Message.Payload();

                m.header.appkey = appkey;
                m.header.namespace = "SpeechTranscriber";
                m.header.name = "StartTranscription";
                m.header.task_id = task_id;
                m.header.message_id = UUID.randomUUID().toString().replace("-", "");
                m.payload.format = "pcm";
                m.payload.sample_rate = 16000;
                m.payload.disfluency = true;
                String str = JSON.toJSONString(m);
                record(m.header.name, str);
                send(str);
            }

            @Override
            public void onTextReceived(String text) {
                // Parsing is moved from the socket thread to the handler thread so it is
                // serialized with the timers.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processMessage(text);
                    }
                });
            }

            @Override
            public void onBinaryReceived(byte[] data) {

            }

            @Override
            public void onPingReceived(byte[] data) {

            }

            @Override
            public void onPongReceived(byte[] data) {

            }

            @Override
            public void onException(final Exception e) {
                // An error after the transcription started is treated as the end of speech and the
                // last sentence is judged. An error before that, such as a failed connection, is
                // reported as onError.
                if (isSocketStarted) {
                    isSocketStarted = false;
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.post(handleResultRunnable);
                } else {
                    callback.onError(e);
                }


            }

            @Override
            public void onCloseReceived(int reason, String description) {
                // Queued after the server's last messages, so their sentence and result are kept.
                // A session still recognizing then has its last sentence handled at once.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        isSocketStarted = false;
                        if (isRecognizing) {
                            mHandler.removeCallbacks(handleResultRunnable);
                            mHandler.post(handleResultRunnable);
                        }
                    }
                });
            }
        };
        webSocketClient.setConnectTimeout(20000);
        webSocketClient.setReadTimeout(20000);
        return webSocketClient;
    }

    private void processMessage(final String text) {
        final Result m = JSON.parseObject(text, Result.class);
        // Messages that cannot be parsed or have no name are dropped without being recorded.
        if (m == null || m.header == null || m.header.name == null) {
            return;
        }

        record(m.header.name, text);
        switch (m.header.name) {
            case "TranscriptionStarted":
                isSocketStarted = true;
                break;
            case "SentenceBegin":
                // Clearing sentence is posted so it runs after the sentence tasks already queued.
                // The no-voice timer is cancelled at once because speech has begun.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sentence = null;
                    }
                });
                mHandler.removeCallbacks(noVoiceRunnable);
                break;
            case "SentenceEnd":
                // The first SentenceEnd with text ends the session through stop. An empty result
                // is only stored, and listening continues.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sentence = m;
                        if (isSocketStarted && m.payload != null && !StringUtil.isNullorEmpty(m.payload.result)) {
                            stop();
                        }
                    }
                });
                break;
            case "TranscriptionCompleted":
                // The server has finished, so the timers and the delayed handleResultRunnable are
                // dropped and the result is handled once the queued sentence tasks have run.
                mHandler.removeCallbacks(timeoutRunnable);
                mHandler.removeCallbacks(noVoiceRunnable);
                mHandler.removeCallbacks(handleResultRunnable);
                mHandler.post(handleResultRunnable);
                break;
            case "TaskFailed":
                // Reported only while the socket is started, so at most once per session, after a
                // reset that stops the timers; otherwise it is only recorded.
                if (isSocketStarted) {
                    isSocketStarted = false;
                    reset();
                    callback.onError(new Exception(m.header.status_text));
                }

                break;
        }
    }


    private void handleResult(Result m) {
        // Drops the remaining timers so no no-voice or timeout fires after a result is given.
        mHandler.removeCallbacksAndMessages(null);
        // A missing result or a missing word list both count as no voice.
        if (m == null || m.payload == null || m.payload.result == null || m.payload.words == null) {
            callback.onNoVoice();
            return;
        }
        String result = m.payload.result.trim();
        if (result.contains(".")) {
            result = result.replace(".", "");
        }

        BioLog.e(TAG, "handleResult: keyword=" + keyword + ", result=" + result);
        if (StringUtil.isNullorEmpty(result)) {
            callback.onNoVoice();
            return;
        }

        if (keyword.replace(" ", "").equalsIgnoreCase(result.replace(" ", ""))) {
            callback.onSuccess(keyword);
        } else {
            callback.onWrongAnswer(result);
        }
    }

    @Override
    public void feedMicBuffer(byte[] buffer) {
        // Uses a local copy so a reset that nulls the field between the check and the send cannot
        // cause a null dereference.
        WebSocketClient wsc = this.wsc;
        if (wsc != null && isSocketStarted) {
            wsc.send(buffer);
        }
    }
}
