/*
 * Sends verbose lines to logcat, checking the shared CommonConst.DEBUG flag at each call, so
 * switching the flag takes effect at once.
 */
package com.baidu.security.scansdk.common;

import android.util.Log;

public class LoggerUtils {

    /** Logs only when CommonConst.DEBUG is on. */
    public static void v(String tag, String msg) {
        if (CommonConst.DEBUG) {
            Log.v(tag, msg);
        }
    }
}
