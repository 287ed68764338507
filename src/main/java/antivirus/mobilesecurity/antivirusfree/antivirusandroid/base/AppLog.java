/*
 * Sends app messages to Android's log: debug writes at debug level, log at info level.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.base;

import android.util.Log;

/**
 * The app's log: debug for development traces, log for the lines worth keeping.
 */
public class AppLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
