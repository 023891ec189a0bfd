// Replacement for the ZOLOZ SDK's string utility, which is not served.
package com.alipay.mobile.security.bio.utils;

public class StringUtil {
    public static boolean isNullorEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
