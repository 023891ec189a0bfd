// Replacement for the ZOLOZ SDK's event recorder, which is not served: writes each record to the
// log through BioLog.
package com.alipay.zoloz.zface.services;

import com.alipay.mobile.security.bio.utils.BioLog;

import java.util.Map;

public class ZFaceRecordService {
    private static final String TAG = "ZFaceRecordService";

    public void write(String actionType) {
        BioLog.d(TAG, actionType);
    }

    public void write(String actionType, Map<String, String> metaInfo) {
        BioLog.d(TAG, actionType + " " + metaInfo);
    }
}
