// Replacement for the ZOLOZ SDK's logger, which is not served: writes to android.util.Log.
package com.alipay.mobile.security.bio.utils;

import android.util.Log;

public class BioLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
