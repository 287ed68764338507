/*
 * Holds one trust_table row as getTrustedApps reads it: package name, app name and risk grade. The
 * grade stays null when the stored grade text is empty.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant;

public final class TrustedApp {
    private String packageName;
    private String appName;
    private LocalScanEngineConstant.RiskGrade riskGrade;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setRiskGrade(LocalScanEngineConstant.RiskGrade riskGrade) {
        this.riskGrade = riskGrade;
    }

}
