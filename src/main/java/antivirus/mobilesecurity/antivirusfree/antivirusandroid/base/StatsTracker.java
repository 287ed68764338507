/*
 * A lazily created singleton whose methods only write each event to the Android log under the
 * StatsTracker tag. Events and actions are logged at info level, and exceptions at warning level
 * with their stack trace. Nothing is queued or sent, and the context passed to getInstance is not
 * kept.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.base;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * A plain stand-in for the client of the stats service, which is not part of this app: each event is written to the
 * log.
 */
public class StatsTracker {
    private static final String TAG = "StatsTracker";
    private static StatsTracker instance;

    private StatsTracker() {
    }

    /**
     * synchronized, so two first callers cannot create two instances; the context argument is
     * unused.
     */
    public static synchronized StatsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new StatsTracker();
        }
        return instance;
    }

    public void reportEvent(String category, String label, int count) {
        Log.i(TAG, "report " + category + " " + label + " " + count);
    }

    public void reportEvent(String key, JSONObject json) {
        Log.i(TAG, "report " + key + " " + json);
    }

    /**
     * mode is only appended to the logged line.
     */
    public void reportEventWithMode(String key, JSONObject json, int mode) {
        Log.i(TAG, "report " + key + " " + json + " mode " + mode);
    }

    public void reportJson(String key, JSONObject json) {
        Log.i(TAG, "report " + key + " " + json);
    }

    public void recordAction(int action) {
        Log.i(TAG, "action " + action);
    }

    public void logEvent(String category, String label, int count) {
        Log.i(TAG, "event " + category + " " + label + " " + count);
    }

    public void logEvent(String name, JSONObject params) {
        Log.i(TAG, "event " + name + " " + params);
    }

    /**
     * Passing the throwable to Log.w makes the log include its stack trace.
     */
    public void logException(Throwable e) {
        Log.w(TAG, "exception", e);
    }
}
