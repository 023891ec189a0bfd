// Replacement for the ZOLOZ SDK's app utility, which is not served.
package com.alipay.zoloz.utils;

import android.content.Context;

import java.util.Locale;

public class AppUtils {
    /** The locale the context is configured with. */
    public static Locale getHummerLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }
}
