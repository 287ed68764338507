/*
 * Runs a cloud scan of one file for one installed package and turns the outcome into stored
 * results, reports and user notices. run() builds a cloud engine with a callback and scans the
 * single path. The callback's onScanResults does the work: it looks up the app, may replace the
 * cloud verdict with a local blacklist record, and reports the entry. It then either clears the
 * stored result and shows a safe notice, or saves the result and shows it. The reportOnly and
 * delayed flags change only which notices are shown and how the result screen is scheduled.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus;

import android.content.Context;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.AppInfoManager;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.InstalledApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AppLog;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.StatsTracker;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.ProtectionStatus;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.blacklist.BlackResult;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.BlackListDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanUtils;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.ScanResultCallback;

import com.baidu.security.scansdk.cloudscan.CloudScanEngine;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant;
import com.baidu.security.scansdk.model.FileScanResult;
import com.baidu.security.scansdk.model.FileScanResultThreatInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class CloudScanTask implements Runnable {

    private String filePath;
    String packageName;
    Context context;
    /**
     * When true, a clean verdict still clears the stored result and calls finishForPackage, but no
     * safe notice is shown.
     */
    boolean reportOnly;
    /**
     * Chooses which of the two scheduling calls posts the result screen for a reported app that is
     * not low risk; it has no effect otherwise.
     */
    boolean delayed;

    CloudScanTask(String filePath, String packageName, Context context, boolean reportOnly, boolean delayed) {
        this.filePath = filePath;
        this.packageName = packageName;
        this.context = context;
        this.reportOnly = reportOnly;
        this.delayed = delayed;
    }

    @Override
    public void run() {
        CloudScanEngine cloudScanEngine = new CloudScanEngine(AntivirusApp.getInstance(), new ScanResultCallback() {
            // Set only by the blacklist branch when the record's grade is LOW_RISK; when set, a
            // reported app is saved but no result screen is shown.
            private boolean lowRisk;

            @Override
            public int onStart(int total) {
                // The last-scan time is stored as soon as the engine starts, before any result
                // arrives.
                ProtectionStatus.setLastScanTime(context, System.currentTimeMillis());
                return 0;
            }

            @Override
            public int onProgress(int current, int total) {
                return 0;
            }

            @Override
            public void onScanResults(int status, List<FileScanResult> results, int errcode) {
                AppLog.log("AVMonitorInstallReportActivity", "onCloudScanFinish() called with: status = [" + status + "], results = [" + results + "], errcode = [" + errcode + "]");


                final InstalledApp installedApp = AppInfoManager.getInstance().getAppInfo(packageName);
                // Without valid app info nothing is stored, reported or shown, and
                // finishForPackage is not called for this package either.
                if (!ScanUtils.hasValidInfo(installedApp)) {
                    return;
                }
                // An empty result list is ignored; only the first result is used, since a single
                // path was scanned.
                if (!results.isEmpty()) {
                    FileScanResult result = results.get(0);

                    // A result with no risk grade is dropped without any report.
                    if (result.riskGrade != null) {
                        boolean shouldReport = ScanUtils.shouldReport(context, result, installedApp, 1);
                        List<String> unknownRisks = null;

                        /*********************black list process***************************/
                        String packageNameMd5 = com.dianxinos.library.d.a_2.a(packageName);
                        boolean hasBlack = BlackListDatabase.getInstance().hasEntry(packageNameMd5);
                        // A blacklist entry overrides the cloud verdict: its grade replaces
                        // riskGrade, its names replace the first threat info's name and risks, and
                        // shouldReport is forced to true.
                        if (hasBlack) {
                            BlackResult record = BlackListDatabase.getInstance().getRecord(packageNameMd5, true);
                            result.riskGrade = record.getGrade();

                            List<String> riskNames = record.getRiskNames();

                            // Guarantees that a first threat info exists to receive the blacklist
                            // name and risks; any risks it already had are replaced below.
                            if (result.threatInfos == null || result.threatInfos.isEmpty()) {
                                result.threatInfos = new ArrayList<FileScanResultThreatInfo>();
                                result.threatInfos.add(new FileScanResultThreatInfo());
                            }
                            unknownRisks = new ArrayList<String>();

                            result.threatInfos.get(0).risks = new ArrayList<LocalScanEngineConstant.Risk>();
                            // The list's toString text has its brackets stripped, so the names [A,
                            // B] become the single string "A, B".
                            result.threatInfos.get(0).name = record.getVirusNames().toString().replaceAll("\\[", "").replaceAll("\\]", "");
                            List<String> allRiskNames = ScanUtils.allRiskNames();
                            // Names found in allRiskNames become Risk values; any other name goes
                            // to unknownRisks, which is saved alongside the result, because
                            // Risk.valueOf would throw on it.
                            for (String riskName : riskNames) {
                                if (allRiskNames.contains(riskName)) {
                                    if (result.threatInfos != null) {
                                        result.threatInfos.get(0).risks.add(LocalScanEngineConstant.Risk.valueOf(riskName));
                                    }
                                } else {
                                    unknownRisks.add(riskName);
                                }
                            }

                            if (LocalScanEngineConstant.RiskGrade.LOW_RISK == record.getGrade()) {
                                lowRisk = true;
                            }
                            shouldReport = true;
                        }
                        /*****************black list process end*****************************/

                        ScanResultEntry entry = new ScanResultEntry(result, 1);
                        entry.setPackageName(packageName);
                        ArrayList<ScanResultEntry> entries = new ArrayList<ScanResultEntry>();
                        entries.add(entry);

                        // Reporting happens before the branch, so both clean and reported outcomes
                        // are sent.
                        ScanUtils.reportOversea(context, entries, true);

                        // Not reported: the stored result is cleared and, unless reportOnly, the
                        // app is announced as safe.
                        if (!shouldReport) {
                            // Remove potential outdated result from database.
                            ScanResultDatabase.getInstance(context).removeScanResultByPackage(packageName);
                            if (!reportOnly) {
                                // Notifies the user that the application is safe
                                InstallMonitorActivity.showAppSafe(context, installedApp.getLabel());
                            }
                            InstallMonitorActivity.finishForPackage(packageName);
                            StatsTracker.getInstance(AntivirusApp.getInstance()).reportEvent("virus_scan", "app_safe_toast", 1);
                            StatsTracker.getInstance(AntivirusApp.getInstance()).recordAction(4);
                        } else {
                            // The threat-found flag is set once and is never cleared here.
                            if (!ProtectionStatus.isThreatFound(context)) {
                                ProtectionStatus.markThreatFound(context);
                            }

                            final ScanResultEntry entry2 = new ScanResultEntry(result, 1);
                            entry2.setPackageName(packageName);

                            // unknownRisks stays null unless the blacklist branch ran.
                            ScanResultDatabase.getInstance(context).saveScanResult(packageName, 1, result, unknownRisks);

                            // Low-risk blacklist hits are saved but only call finishForPackage;
                            // other reported apps get the result screen through one of two
                            // scheduling calls, chosen by delayed.
                            if (!lowRisk) {
                                if (delayed) {
                                    com.dianxinos.library.i.f.a(new Runnable() {
                                        @Override
                                        public void run() {
                                            InstallMonitorActivity.showScanResult(context, entry2, 11);
                                        }
                                    }, 30000);
                                } else {
                                    com.dianxinos.library.i.f.b(new Runnable() {
                                        @Override
                                        public void run() {
                                            InstallMonitorActivity.showScanResult(context, entry2, 11);
                                        }
                                    });
                                }
                            } else {
                                InstallMonitorActivity.finishForPackage(packageName);
                            }
                        }
                    }
                }
            }
        });
        // Each run creates a fresh engine and callback, so lowRisk starts false for every scan;
        // results arrive through onScanResults.
        cloudScanEngine.scan(Collections.singletonList(filePath), false);
    }
}
