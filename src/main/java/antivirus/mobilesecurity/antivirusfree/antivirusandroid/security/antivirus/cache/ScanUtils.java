/*
 * Helpers for antivirus scanning. They name APK files for display and turn risk and privacy-type
 * lists into comma-separated strings and back. They also decide whether an installed package
 * should be scanned and whether a scan result should be reported, and they send report events
 * through StatsTracker. The join methods write the same comma format that splitCsv, parseRisks and
 * parsePrivacyTypes read, so a cached list comes back intact as long as no item holds a comma.
 * Trusted apps come from ScanResultDatabase, installed-app data from AppInfoManager and the
 * whitelist from WhiteListDatabase. A static map from APK path to display label persists across
 * calls.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.AppInfoManager;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.InstalledApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.Md5Utils;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.StatsTracker;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.ApkInfo;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.AppInfoUtils;

import com.baidu.security.scansdk.SDKDetail;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.PrivacyType;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.Risk;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.RiskGrade;
import com.baidu.security.scansdk.model.FileScanResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanUtils {
    private static boolean scanSdkReady = false;

    /**
     * Filled only with labels found through AppInfoUtils, so a path whose APK could not be read is
     * looked up again on the next call.
     */
    private static HashMap<String, String> nameCache = new HashMap<String, String>();

    /**
     * Resolves a display name in three steps: the cached label, then the APK's own label plus
     * ".apk" (which is then cached), then the last path segment. For example,
     * "/sdcard/Download/game.apk" whose label is "Game" gives "Game.apk"; if the APK can't be read
     * it gives "game.apk".
     */
    public static String getAppLabel(Context context, String apkPath) {
        String appLabel = "";

        if (nameCache.containsKey(apkPath)) {
            appLabel = nameCache.get(apkPath);
        }

        if (TextUtils.isEmpty(appLabel)) {
            ApkInfo appInfo = AppInfoUtils.getAppInfo(context, apkPath);

            if (appInfo != null) {
                appLabel = appInfo.label + ".apk";

                nameCache.put(apkPath, appLabel);
            }
        }

        if (TextUtils.isEmpty(appLabel)) {
            String[] split = TextUtils.split(apkPath, "/");
            if (split != null && split.length > 0) {
                appLabel = split[split.length - 1];
            }
        }

        return appLabel;
    }

    /**
     * Returns null, not an empty string, for a null or empty list; otherwise the items are joined
     * by commas, so ["a","b"] gives "a,b" once the trailing comma added in the loop is cut off.
     */
    public static String joinList(List<String> strings) {
        if (strings == null || strings.size() == 0) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();

        for (String s : strings) {
            stringBuilder.append(s).append(",");
        }

        String str = "";

        if (stringBuilder.length() > 0) {
            str = stringBuilder.substring(0, stringBuilder.length() - 1);
        }

        return str;
    }

    /**
     * Inverse of joinList, with null for null or empty input.
     */
    public static List<String> splitToList(String strs) {
        String[] split = splitCsv(strs);

        if (split == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (String str : split) {
            list.add(str);
        }
        return list;
    }

    /**
     * String.split drops trailing empty items, so "a,b,," gives [a, b], while an empty item in the
     * middle, as in "a,,b", stays as an empty string.
     */
    public static String[] splitCsv(String list) {
        if (TextUtils.isEmpty(list)) {
            return null;
        }
        return list.split(",");
    }

    /**
     * Items that match no Risk constant are skipped, so Risk.valueOf only sees known names and
     * cannot throw here. This also drops the extra strings that joinRisks may append after the
     * risk names, unless one of them equals a Risk name.
     */
    public static List<Risk> parseRisks(String cache) {
        final String[] split = splitCsv(cache);
        if (split == null) {
            return null;
        }

        List<String> riskNames = ScanUtils.allRiskNames();
        List<Risk> risks = new ArrayList<Risk>();

        for (String s : split) {
            if (riskNames.contains(s)) {
                risks.add(Risk.valueOf(s));
            }
        }
        return risks;

    }

    public static List<String> allRiskNames() {
        Risk[] values = Risk.values();
        List<String> names = new ArrayList<String>();

        for (Risk r : values) {
            names.add(r.name());
        }
        return names;
    }

    /**
     * Writes the risk names first and then the extra strings, all comma-separated, so one risk
     * plus strings ["x"] gives "NAME,x". A null or empty risk collection gives null even when
     * strings has items. Because at least one risk is always appended, the zero branch of the
     * substring bound is not reached.
     */
    public static String joinRisks(Collection<Risk> risks, List<String> strings) {
        if (risks == null || risks.size() == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();

        for (Risk risk : risks) {
            builder.append(risk.name()).append(",");
        }

        if (strings != null && strings.size() > 0) {
            for (String str : strings) {
                builder.append(str).append(",");
            }
        }

        return builder.substring(0, builder.length() > 0 ? builder.length() - 1 : 0);
    }

    /**
     * Unlike parseRisks this does not filter, so every item must be a PrivacyType name as written
     * by joinPrivacyTypes; an unknown or empty item makes PrivacyType.valueOf throw
     * IllegalArgumentException.
     */
    public static List<PrivacyType> parsePrivacyTypes(String cache) {
        final String[] split = splitCsv(cache);
        if (split == null) {
            return null;
        }
        List<PrivacyType> types = new ArrayList<PrivacyType>();
        for (String s : split) {
            types.add(PrivacyType.valueOf(s));
        }
        return types;
    }

    /**
     * Same comma format as joinList, with null for a null or empty collection.
     */
    public static String joinPrivacyTypes(Collection<PrivacyType> types) {
        if (types == null || types.size() == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();

        for (PrivacyType type : types) {
            builder.append(type.name()).append(",");
        }

        return builder.substring(0, builder.length() > 0 ? builder.length() - 1 : 0);
    }

    /**
     * Any grade other than the three checked, including SAFE and null, gives an empty string.
     */
    public static String getRiskGradeLabel(Context context, RiskGrade riskGrade) {
        String s = "";

        if (RiskGrade.MALICIOUS == riskGrade) {
            s = context.getString(R.string.antivirus_malware);
        } else if (RiskGrade.HIGH_RISK == riskGrade) {
            s = context.getString(R.string.antivirus_high_risk);
        } else if (RiskGrade.LOW_RISK == riskGrade) {
            s = context.getString(R.string.antivirus_low_risk);
        }

        return s;
    }

    /**
     * Reads the trusted apps from ScanResultDatabase on every call; a null list gives an empty
     * set, so callers can test membership without a null check.
     */
    public static Set<String> getTrustedPackages(Context context) {
        final List<TrustedApp> trustedApps = ScanResultDatabase.getInstance(context).getTrustedApps();
        Set<String> packages = new HashSet<String>();
        if (trustedApps != null) {
            for (final TrustedApp trustedApp : trustedApps) {
                packages.add(trustedApp.getPackageName());
            }
        }
        return packages;
    }

    /**
     * Any exception, such as a null PackageInfo or applicationInfo, is swallowed and gives false.
     */
    public static boolean isUpdatedSystemApp(final InstalledApp app) {
        boolean isUpdated = false;

        try {
            PackageInfo packageInfo = app.getPackageInfo();
            isUpdated = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        } catch (final Exception e) {

        }

        return isUpdated;
    }

    /**
     * False for an empty name, this app itself, a trusted package, or a package AppInfoManager
     * doesn't know. A non-system app gives true, and a system app gives the result of
     * isUpdatedSystemApp.
     */
    public static boolean shouldScanPackage(
            final Context context, final String pkgName) {

        boolean shouldScan = false;

        if (!TextUtils.isEmpty(pkgName) && !context.getPackageName().equals(pkgName)) {
            // The trusted set is read afresh here, so a package trusted since the last scan is
            // skipped at once.
            Set<String> trustedPackages = getTrustedPackages(context);

            if (!trustedPackages.contains(pkgName)) {
                final InstalledApp app = AppInfoManager.getInstance().getAppInfo(pkgName);

                if (app != null) {
                    if (app.isSystem) {
                        shouldScan = isUpdatedSystemApp(app);
                    } else {
                        shouldScan = true;
                    }
                }
            }
        }

        return shouldScan;
    }

    /**
     * Any grade other than SAFE and LOW_RISK goes on to the whitelist check. If the file at
     * result.path can't be read as an APK there is no package name to look up, so it is reported.
     * For sfrType 1 the MD5 comes from the installed app, which must then be non-null; otherwise
     * it is computed from the file. The result is reported unless WhiteListDatabase lists that
     * package and MD5 together.
     */
    public static boolean shouldReport(Context context, FileScanResult result,
                                       InstalledApp app, int sfrType) {

        RiskGrade riskGrade = result.riskGrade;

        if (RiskGrade.SAFE == riskGrade || RiskGrade.LOW_RISK == riskGrade) {
            return false;
        }

        ApkInfo appInfo = AppInfoUtils.getAppInfo(context, result.path);

        if (appInfo == null) {
            return true;
        }

        String md5;

        if (1 == sfrType) {
            // String concatenation turns a null MD5 into the text "null" instead of throwing.
            md5 = "" + app.getMd5();
        } else {
            md5 = Md5Utils.getFileMd5(result.path);
        }

        return !WhiteListDatabase.getInstance().isWhitelisted(appInfo.packageName, md5);
    }

    /**
     * Returns null unless the entry is of type 1 and its package is installed with PackageInfo
     * available; the object carries the MD5, grade name, scan SDK version, virus names as an array
     * (empty when there are none) and version code.
     */
    private static JSONObject buildReportJson(Context context, ScanResultEntry scanResultEntry) {
        JSONObject app = null;

        if (1 == scanResultEntry.getType()) {
            final String packageName = scanResultEntry.getPackageName();
            final InstalledApp installedApp = AppInfoManager.getInstance().getAppInfo(packageName);

            if (ScanUtils.hasValidInfo(installedApp)) {

                // The object is assigned before the puts, so a JSONException returns the keys
                // added up to that point rather than null.
                try {
                    app = new JSONObject();
                    app.put("md5", installedApp.getMd5());

                    // A null grade puts no "risk" key.
                    app.put("risk", scanResultEntry.getRiskGrade() != null ? scanResultEntry.getRiskGrade().name() : null);
                    app.put("dv", SDKDetail.getSDKVersion(context));

                    JSONArray names = new JSONArray();

                    if (scanResultEntry.getVirusNames() != null) {
                        for (String name : scanResultEntry.getVirusNames()) {
                            names.put(name);
                        }
                    }

                    app.put("av_sfr", names);
                    app.put("vc", installedApp.getPackageInfo() != null ? installedApp.getPackageInfo().versionCode : 0);

                } catch (final JSONException e1) {
                }
            }
        }

        return app;
    }

    /**
     * Collects one object per entry into a single event, keyed by package name. Entries that yield
     * no object or have an empty package name are left out, and a later entry with the same
     * package name replaces the earlier one. confirmed picks the event name. A non-empty list
     * sends an event even when every entry was left out; a null or empty list sends nothing.
     */
    public static void reportOversea(Context context, List<ScanResultEntry> results, boolean confirmed) {
        JSONObject json = new JSONObject();

        if (results != null && !results.isEmpty()) {
            for (final ScanResultEntry scanResultEntry : results) {
                final JSONObject sfrObject = buildReportJson(context, scanResultEntry);

                if (sfrObject != null) {
                    final String packageName = scanResultEntry.getPackageName();

                    if (!TextUtils.isEmpty(packageName)) {
                        try {
                            json.put(packageName, sfrObject);
                        } catch (final JSONException e) {

                        }
                    }
                }
            }

            if (confirmed) {
                StatsTracker.getInstance(context).reportEventWithMode("avscan_oversea_monitor", json, 2);
            } else {
                StatsTracker.getInstance(context).reportEventWithMode("avscan_oversea", json, 2);
            }
        }
    }

    /**
     * Nothing is sent for a null or empty package name; the report methods below follow the same
     * rule.
     */
    public static void reportUnknownPackage(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            final JSONObject json = new JSONObject();
            try {
                json.put("pkg", packageName);
            } catch (final JSONException e) {
            }
            StatsTracker.getInstance(context).reportEvent("av_un_ok", json);
        }
    }

    public static void reportBlacklistDetail(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            final JSONObject json = new JSONObject();
            try {
                json.put("show_blacklist_detail_pkg", packageName);
            } catch (final JSONException e) {
            }
            StatsTracker.getInstance(context).reportEvent("show_blacklist_detail_pkg_key", json);
        }
    }

    public static void reportUninstallButton(
            final String from, Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            final JSONObject json = new JSONObject();
            try {
                json.put("acs_blacklist_uninstall_btn", packageName);
                // A null from removes the key, since org.json's put with a null value drops the
                // mapping.
                json.put("from", from);
            } catch (final JSONException e) {
            }
            StatsTracker.getInstance(context).reportEvent("acs_blacklist_uninstall_btn_key", json);
        }
    }

    public static void reportBlacklistRemove(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            final JSONObject json = new JSONObject();
            try {
                json.put("acs_bl_rm_ok", packageName);
            } catch (final JSONException e) {
            }
            StatsTracker.getInstance(context).reportEvent("acs_bl_rm_key", json);
        }
    }

    /**
     * Used by buildReportJson to decide whether an installed app has the PackageInfo its report
     * needs.
     */
    public static boolean hasValidInfo(InstalledApp installedApp) {
        return installedApp != null && installedApp.getPackageInfo() != null;
    }
}
