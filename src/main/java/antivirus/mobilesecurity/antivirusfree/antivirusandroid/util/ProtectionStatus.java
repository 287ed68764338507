/*
 * Every method opens the private protection_status preferences again and reads or writes one key:
 * activated, initialized, threat_found or last_scan_time. Writes use apply, so they take effect in
 * memory at once and reach disk later. refreshStatus is the only method that recomputes a flag,
 * checking installed apps against the trust set and the stored scan results.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.util;

import android.content.Context;
import android.content.SharedPreferences;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.AppInfoManager;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.InstalledApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanUtils;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.RiskGrade;

import java.util.Set;

/**
 * The protection state kept in the "protection_status" preferences: whether real-time protection
 * is on, whether a threat has been found, and when the last scan ran.
 */
public class ProtectionStatus {

    /**
     * Android returns the same cached SharedPreferences instance for a given name within a
     * process.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("protection_status", Context.MODE_PRIVATE);
    }

    public static boolean isActivated(Context context) {
        // False until setActivated(true) has run.
        return prefs(context).getBoolean("activated", false);
    }

    public static void setActivated(Context context, boolean activated) {
        prefs(context).edit().putBoolean("activated", activated).apply();
    }

    /**
     * The value is stored as given; no unit is imposed here.
     */
    public static void setLastScanTime(Context context, long time) {
        prefs(context).edit().putLong("last_scan_time", time).apply();
    }

    public static boolean isInitialized(Context context) {
        return prefs(context).getBoolean("initialized", false);
    }

    /**
     * One-way: nothing here sets initialized back to false.
     */
    public static void initialize(Context context) {
        prefs(context).edit().putBoolean("initialized", true).apply();
    }

    public static boolean isThreatFound(Context context) {
        return prefs(context).getBoolean("threat_found", false);
    }

    public static void markThreatFound(Context context) {
        // Only ever sets true; the flag is cleared only through refreshStatus.
        prefs(context).edit().putBoolean("threat_found", true).apply();
    }

    /**
     * The threat flag is set again only while an installed, untrusted package has a stored
     * malicious or high-risk result.
     */
    public static void refreshStatus(Context context) {
        ScanResultDatabase db = ScanResultDatabase.getInstance(context);
        Set<String> trusted = ScanUtils.getTrustedPackages(context);
        boolean threatFound = false;
        for (InstalledApp app : AppInfoManager.getInstalledApps()) {
            String pkg = app.getPackageInfo().packageName;
            // Trusted packages are skipped even when their stored result is malicious.
            if (trusted.contains(pkg)) {
                continue;
            }
            ScanResultEntry entry = db.getScanResult(pkg);
            // Example: with one trusted MALICIOUS app, one untrusted app with no stored result and
            // one untrusted HIGH_RISK app, the third sets the flag and the loop stops. Any other
            // grade leaves the flag false.
            if (entry != null && (entry.getRiskGrade() == RiskGrade.MALICIOUS
                    || entry.getRiskGrade() == RiskGrade.HIGH_RISK)) {
                threatFound = true;
                break;
            }
        }
        // Written every time, so an earlier true is cleared once no such package remains.
        prefs(context).edit().putBoolean("threat_found", threatFound).apply();
    }
}
