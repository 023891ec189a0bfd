/*
 * Sets the frame an agreement recognizer fills in. A subclass keeps the session's context,
 * keyword, locale and recognizing flag in the shared fields and reports through the one callback
 * that setCallback stores. That callback has four outcomes: the keyword heard, other words, no
 * voice, or an error. The class itself only adds record, which passes session events to the
 * current record service.
 */
package com.alipay.zoloz.videoverify.videobox;

import android.content.Context;

import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.zoloz.zface.services.ZFaceRecordService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Listens for a spoken agreement: after init, recognizeAgreement starts a session that is fed
 * with feedMicBuffer and ends on the callback.
 */
public abstract class WillingRecognizer {
    protected Context context;
    protected String keyword;
    protected Locale locale;
    protected boolean isRecognizing;
    protected IWillingRecognizerCallback callback;

    public void setCallback(IWillingRecognizerCallback callback) {
        this.callback = callback;
    }

    public abstract void init(Context context, String keyword);

    public abstract void recognizeAgreement();

    public abstract void feedMicBuffer(byte[] buffer);

    public abstract void stop();

    public abstract void reset();

    public abstract void release();

    /**
     * Events are written only when a BioServiceManager and its ZFaceRecordService exist; otherwise
     * they are dropped.
     */
    protected void record(String actionType, String content) {
        // The manager is looked up on every call, so events go to whichever instance is current at
        // that moment.
        BioServiceManager bioServiceManager = BioServiceManager.getCurrentInstance();
        if (bioServiceManager != null) {
            ZFaceRecordService recordService = bioServiceManager.getBioService(ZFaceRecordService.class);
            if (recordService != null) {
                // Null content writes the action alone; any other content goes under the single
                // key content.
                if (content == null) {
                    recordService.write(actionType);
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("content", content);
                    recordService.write(actionType, map);
                }
            }
        }
    }

    public interface IWillingRecognizerCallback {
        void onSuccess(String keyword);

        void onWrongAnswer(String words);

        void onNoVoice();

        void onError(Exception e);
    }
}
