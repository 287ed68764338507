/*
 * Sends scan-related statistics through the app's tracker. Scan page actions and background scans
 * are counted events under one key, and the app page time goes as a JSON payload under another.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.stats;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.StatsTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsReporter {

    public static void reportScanAction(int actionType) {
        String label = null;
        // Actions 1, 2 and 3 map to labels; any other value still sends the event, with a null
        // label.
        if (actionType == 1) {
            label = "show";
        } else if (actionType == 2) {
            label = "click_stop";
        } else if (actionType == 3) {
            label = "click_continue";
        }
        StatsTracker.getInstance(AntivirusApp.getInstance()).reportEvent("da_scan", label, 1);
    }

    public static void reportBackgroundScan() {
        StatsTracker.getInstance(AntivirusApp.getInstance()).reportEvent("da_scan", "bg_scan", 1);
    }

    public static void reportAppPageTime(long timeUsed) {
        // If building the object throws JSONException, the stack trace is printed and nothing is
        // reported.
        try {
            JSONObject json = new JSONObject();
            json.put("page", "app");
            json.put("time", timeUsed);
            StatsTracker.getInstance(AntivirusApp.getInstance()).reportJson("da_rp_key", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
