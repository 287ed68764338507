/*
 * Adapts the cloud engine's finish callback. onFinish converts each returned app info into a
 * FileScanResult and passes the list, with status and error code, to the abstract onScanResults.
 * Conversion maps the numeric app level to a grade and each malware entry to a threat info. The
 * privacy and risk strings of each entry are mapped case-insensitively to enum values, with
 * duplicates dropped. Subclasses supply onScanResults and the start and progress callbacks.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan;

import com.baidu.security.scansdk.cloudscan.CloudScanCallback;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.PrivacyType;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.Risk;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.RiskGrade;
import com.baidu.security.scansdk.model.AppInfo;
import com.baidu.security.scansdk.model.FileScanResult;
import com.baidu.security.scansdk.model.FileScanResultThreatInfo;
import com.baidu.security.scansdk.model.ThreatDes;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts the cloud scan app infos into file scan results and delivers them to onScanResults.
 */
public abstract class ScanResultCallback implements CloudScanCallback {
    @Override
    public int onFinish(int status, List<AppInfo> appInfos, int errorCode) {
        List<FileScanResult> scanResultList = new ArrayList<FileScanResult>();
        // A null or empty list still produces an empty list, so onScanResults is called on every
        // finish; the return value is always 0.
        if (appInfos != null && !appInfos.isEmpty()) {
            for (AppInfo appInfo : appInfos) {
                scanResultList.add(toFileScanResult(appInfo));
            }
        }
        onScanResults(status, scanResultList, errorCode);
        return 0;
    }

    private FileScanResult toFileScanResult(AppInfo appInfo) {
        // threatInfos stays null when the malware list is empty, so a result without malware has
        // no threat list.
        FileScanResult result = new FileScanResult(appInfo.apkPath, 1, null);
        result.riskGrade = toRiskGrade(appInfo.appLevel);
        for (ThreatDes malwareInfo : appInfo.malwareList) {
            if (result.threatInfos == null) {
                result.threatInfos = new ArrayList<FileScanResultThreatInfo>();
            }
            FileScanResultThreatInfo threatInfo = new FileScanResultThreatInfo();
            threatInfo.name = malwareInfo.name;
            threatInfo.rating = parseRiskGrade(malwareInfo.rating);
            threatInfo.description = malwareInfo.description;

            if (threatInfo.privacies == null) {
                threatInfo.privacies = new ArrayList<PrivacyType>();
            }
            if (threatInfo.risks == null) {
                threatInfo.risks = new ArrayList<Risk>();
            }
            // The contains check drops repeats, e.g. privacy ["SMS", "sms"] yields one SMS.
            // Unrecognised strings map to null, and null is likewise added only once.
            for (String privacy : malwareInfo.privacy) {
                if (!threatInfo.privacies.contains(toPrivacyType(privacy))) {
                    threatInfo.privacies.add(toPrivacyType(privacy));
                }
            }
            for (String risk : malwareInfo.risk) {
                if (!threatInfo.risks.contains(toRisk(risk))) {
                    threatInfo.risks.add(toRisk(risk));
                }
            }
            result.threatInfos.add(threatInfo);
        }
        return result;
    }

    private RiskGrade toRiskGrade(int rating) {
        // Levels 4 down to 1 map from MALICIOUS to SAFE. Any other number, e.g. 0 or 5, becomes
        // UNKNOWN, which ScanTask counts as unknown rather than as a threat.
        return 4 == rating ? RiskGrade.MALICIOUS : 3 == rating ? RiskGrade.HIGH_RISK
                : 2 == rating ? RiskGrade.LOW_RISK : 1 == rating ? RiskGrade.SAFE : RiskGrade.UNKNOWN;
    }

    private PrivacyType toPrivacyType(String value) {
        // Any string outside these seven names maps to null.
        return "BookMark".equalsIgnoreCase(value) ? PrivacyType.BOOK_MARK : "Location".equalsIgnoreCase(value) ? PrivacyType.LOCATION
                : "SMS".equalsIgnoreCase(value) ? PrivacyType.SMS : "Audio/Video".equalsIgnoreCase(value) ? PrivacyType.AUDIO_VIDEO
                : "Contact".equalsIgnoreCase(value) ? PrivacyType.CONTACT : "Calendar".equalsIgnoreCase(value) ? PrivacyType.CALENDAR
                : "Identity".equalsIgnoreCase(value) ? PrivacyType.IDENTITY : null;

    }

    private Risk toRisk(String value) {
        // Any string outside these eight names maps to null.
        return "Privacy".equalsIgnoreCase(value) ? Risk.PRIVACY : "Payment".equalsIgnoreCase(value) ? Risk.PAYMENT : "Remote".equalsIgnoreCase(value) ? Risk.REMOTE
                : "Spread".equalsIgnoreCase(value) ? Risk.SPREAD : "Expense".equalsIgnoreCase(value) ? Risk.EXPENSE : "System".equalsIgnoreCase(value) ? Risk.SYSTEM
                : "Fraud".equalsIgnoreCase(value) ? Risk.FRAUD : "Rogue".equalsIgnoreCase(value) ? Risk.ROGUE : null;
    }

    public abstract void onScanResults(int status, List<FileScanResult> results, int errcode);

    /**
     * An unmatched or null string, e.g. "Unknown", becomes SAFE, unlike toRiskGrade, which falls
     * back to UNKNOWN.
     */
    public static RiskGrade parseRiskGrade(String grade) {
        return "Malicious".equalsIgnoreCase(grade) ? RiskGrade.MALICIOUS : "HighRisk".equalsIgnoreCase(grade) ? RiskGrade.HIGH_RISK
                : "LowRisk".equalsIgnoreCase(grade) ? RiskGrade.LOW_RISK : RiskGrade.SAFE;
    }

}
