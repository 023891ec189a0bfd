// Stand-in for the ZOLOZ SDK facade, which is not served and whose verification service can't be
// had. getMetaInfo describes the device and app it is given; start checks the request and answers
// at once, running no verification.
package com.ap.zoloz.hummer.api;

import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class ZLZFacade {
    private static final ZLZFacade INSTANCE = new ZLZFacade();

    public static ZLZFacade getInstance() {
        return INSTANCE;
    }

    public static String getMetaInfo(Context context) {
        JSONObject metaInfo = new JSONObject(true);
        metaInfo.put("deviceType", "android");
        metaInfo.put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL);
        metaInfo.put("osVersion", Build.VERSION.RELEASE);
        metaInfo.put("appName", context.getPackageName());
        return metaInfo.toJSONString();
    }

    /**
     * Completes when the request carries a Context under zlzContext and a non-empty zlzConfig,
     * returning the configuration the flow ran with; otherwise it is interrupted with a code that
     * names what is missing.
     */
    public void start(ZLZRequest request, IZLZCallback callback) {
        ZLZResponse response = new ZLZResponse();
        if (!(request.bizConfig.get("zlzContext") instanceof Context)) {
            response.retCode = "MISSING_ZLZ_CONTEXT";
            callback.onInterrupted(response);
        } else if (request.zlzConfig == null || request.zlzConfig.isEmpty()) {
            response.retCode = "MISSING_ZLZ_CONFIG";
            callback.onInterrupted(response);
        } else {
            response.retCode = "SUCCESS";
            response.extInfo.put("zlzConfig", request.zlzConfig);
            for (Map.Entry<String, Object> entry : request.bizConfig.entrySet()) {
                response.extInfo.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            callback.onCompleted(response);
        }
    }
}
