/*
 * Turns cloud scan results for installed apps into stored, reportable entries. getScanTargets
 * collects the apk paths of apps that have valid info and pass the package filter, and records
 * each path's package in the inherited pathToPackage map. convertResult uses that map to find the
 * package for each flagged result, so targets must be gathered before results arrive. A blacklist
 * hit replaces the grade and threat details and forces the result to be shown. Otherwise a result
 * the report filter rejects is downgraded, and its stored record is removed.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan;

import android.content.Context;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.AppInfoManager;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.InstalledApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.blacklist.BlackResult;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.BlackListDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanUtils;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.Risk;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.RiskGrade;
import com.baidu.security.scansdk.model.FileScanResult;
import com.baidu.security.scansdk.model.FileScanResultThreatInfo;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppScanTask extends ScanTask {

    /**
     * Forwards the scan type to ScanTask; this class itself passes the literal 1 to shouldReport,
     * ScanResultEntry and saveScanResult.
     */
    public InstalledAppScanTask(int st, Context context) {
        super(st, context);
    }

    /**
     * Scans only apps that have valid info and pass shouldScanPackage. Targets are apk paths, and
     * pathToPackage records path to package for convertResult.
     */
    @Override
    public List<String> getScanTargets() {
        List<String> apkPaths = new ArrayList<String>();

        for (InstalledApp appInfo : AppInfoManager.getInstalledApps()) {
            if (ScanUtils.hasValidInfo(appInfo)) {
                String packageName = appInfo.getPackageInfo().packageName;
                if (ScanUtils.shouldScanPackage(context, packageName)) {
                    // If two apps share a path, the later package overwrites the earlier one in
                    // the map, while the path is added to the list again.
                    pathToPackage.put(appInfo.getPath(), packageName);
                    apkPaths.add(appInfo.getPath());
                }
            }
        }
        return apkPaths;
    }

    @Override
    public ScanResultEntry convertResult(FileScanResult scanResult) {

        String path = scanResult.path;

        // A path that was never recorded yields a null packageName, which is passed on as-is to
        // getAppInfo, the blacklist key and the database calls.
        String packageName = pathToPackage.get(path);
        InstalledApp app = AppInfoManager.getInstance().getAppInfo(packageName);

        boolean shouldShow;
        // riskGrade is null?
        if (scanResult.riskGrade == null) {
            log("error, riskGrade is null");
            return null;
        }
        // shouldReport judges the result with the app record and type 1. A rejection only rewrites
        // the grade to SAFE here, and the blacklist check below can still reverse the decision.
        shouldShow = ScanUtils.shouldReport(context, scanResult, app, 1);
        if (!shouldShow) {
            scanResult.riskGrade = RiskGrade.SAFE;
        }

        List<String> otherTypes = null;

        // The value returned for packageName is the key for both the blacklist lookup and the
        // record fetch.
        String key = com.dianxinos.library.d.a_2.a(packageName);
        if (BlackListDatabase.getInstance().hasEntry(key)) {
            BlackResult blackResult = BlackListDatabase.getInstance().getRecord(key, true);
            log("blackResult=" + blackResult);
            // check other risk
            scanResult.riskGrade = blackResult.getGrade();
            otherTypes = new ArrayList<String>();
            List<String> otherRisk = blackResult.getRiskNames();
            // These three branches make slot 0 hold a threat info object whether the list is null,
            // empty or starts with null, so the writes below can use get(0).
            if (scanResult.threatInfos == null) {
                scanResult.threatInfos = new ArrayList<FileScanResultThreatInfo>();
                scanResult.threatInfos.add(new FileScanResultThreatInfo());
            } else if (scanResult.threatInfos.isEmpty()) {
                scanResult.threatInfos.add(new FileScanResultThreatInfo());
            } else if (scanResult.threatInfos.get(0) == null) {
                scanResult.threatInfos.set(0, new FileScanResultThreatInfo());
            }
            // Discards any risks the cloud scan put in slot 0, so only blacklist risks remain
            // there.
            scanResult.threatInfos.get(0).risks = new ArrayList<Risk>();
            // Strips the brackets from the list's toString, so names [A, B] become "A, B".
            String virusName = blackResult.getVirusNames().toString().replaceAll("\\[", "").replaceAll("\\]", "");
            scanResult.threatInfos.get(0).name = virusName;
            List<String> allRisk = ScanUtils.allRiskNames();
            // risks not in ScanUtils.allRiskNames() are kept as other types
            for (String tmp : otherRisk) {
                if (allRisk.contains(tmp)) {
                    if (scanResult.threatInfos != null) {
                        scanResult.threatInfos.get(0).risks.add(Risk.valueOf(tmp));
                        log("scanResult.threatInfos.get(0).risks info = " + scanResult.threatInfos.get(0).risks);
                    }
                } else {
                    otherTypes.add(tmp);
                }
            }

            // A blacklist hit is always shown, whatever shouldReport decided.
            shouldShow = true;
        }

        log(scanResult.path + " need to show ->" + shouldShow);

        // Removing the stored record keeps an earlier result for this package from outliving a
        // clean scan. The null return means ScanTask posts no threat.
        if (!shouldShow) {
            ScanResultDatabase.getInstance(context).removeScanResultByPackage(packageName);

            return null;
        } else {
            // Built after the blacklist check, so the entry carries the overriding grade.
            ScanResultEntry entry = new ScanResultEntry(scanResult, 1);
            entry.setPackageName(packageName);
            // resultList is the list ScanTask hands to onScanFinished when the scan ends.
            resultList.add(entry);

            // save to database, only save shown items
            ScanResultDatabase.getInstance(AntivirusApp.getInstance())
                    .saveScanResult(packageName, 1, scanResult, otherTypes);

            return entry;
        }
    }
}
