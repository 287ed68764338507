// Stand-in for the unserved com.duapps.resultcard result-card service: a plain stand-in that lets the code
// run; it fills no cards and logs what it is asked to prepare and show.
package com.duapps.resultcard.ui;

import android.app.Activity;
import android.util.Log;

import com.duapps.resultcard.i;

public class ResultPage {
    private static final String TAG = "ResultPage";

    private final Activity activity;
    private int containerId;
    private MetaDataProvider metaData;

    private ResultPage(Activity activity) {
        this.activity = activity;
    }

    /** The source and entry type the cards are chosen for. */
    public static class MetaDataProvider {
        final String source;
        final i entry;

        public MetaDataProvider(String source, i entry) {
            this.source = source;
            this.entry = entry;
        }
    }

    /** Starts a result page for the activity. */
    public static ResultPage c(Activity activity) {
        return new ResultPage(activity);
    }

    /** The view, in the activity's layout, that holds the cards. */
    public ResultPage a(int containerId) {
        this.containerId = containerId;
        return this;
    }

    public ResultPage a(MetaDataProvider metaData) {
        this.metaData = metaData;
        return this;
    }

    /** Prepares the cards. */
    public void a() {
        Log.i(TAG, "prepare " + metaData.source + " (" + metaData.entry + ") in "
                + activity.getResources().getResourceEntryName(containerId));
    }

    /** Shows the prepared cards of the activity. */
    public static void a(Activity activity) {
        Log.i(TAG, "show " + activity.getClass().getSimpleName());
    }
}
