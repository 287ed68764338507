/*
 * A serializable record of one scan result: its type, package name, file path, grade, and lists of
 * risks, privacy types and virus names. It is filled either field by field, as getScanResult does
 * from a database row, or from a FileScanResult through the converting constructor.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant;
import com.baidu.security.scansdk.model.FileScanResult;
import com.baidu.security.scansdk.model.FileScanResultThreatInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class ScanResultEntry implements Serializable {
    /**
     * Uses the same codes as ScanResultDatabase: 1 for a result keyed by package name, 2 for one
     * keyed by file path.
     */
    private int type;
    private String packageName;
    private String path;
    private LocalScanEngineConstant.RiskGrade riskGrade;
    /**
     * risks, privacies and virusNames stay null when there are no threat infos, rather than
     * becoming empty lists, so readers must check for null.
     */
    private List<LocalScanEngineConstant.Risk> risks;
    private List<LocalScanEngineConstant.PrivacyType> privacies;
    private List<String> virusNames;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * result must be non-null. This flattens it the same way saveScanResult does
     * but leaves packageName unset. Lists from every threat info are concatenated, and duplicates
     * are kept.
     */
    public ScanResultEntry(FileScanResult result, int type) {
        this.type = type;
        path = result.path;
        riskGrade = result.riskGrade;
        if (result.threatInfos != null) {
            List<? extends FileScanResultThreatInfo> infos = result.threatInfos;
            // An empty threatInfos list leaves the three lists null, which matches saveScanResult
            // writing none of those columns in that case.
            if (infos != null && infos.size() > 0) {
                List<LocalScanEngineConstant.Risk> risks = new ArrayList<>();
                List<LocalScanEngineConstant.PrivacyType> privacies = new ArrayList<>();
                List<String> names = new ArrayList<>();
                for (int i = 0; i < infos.size(); i++) {
                    FileScanResultThreatInfo info = infos.get(i);
                    if (info.risks != null) {
                        risks.addAll(info.risks);
                    }
                    if (info.privacies != null) {
                        privacies.addAll(info.privacies);
                    }
                    if (info.name != null) {
                        // Names pass through the same bracket stripping and splitting as in
                        // saveScanResult, so "[a, b]" contributes the names split from "a, b".
                        List<String> parsedNames = ScanResultDatabase.parseList(info.name);
                        if (parsedNames != null) {
                            names.addAll(parsedNames);
                        }
                    }
                }
                this.risks = risks;
                this.privacies = privacies;
                virusNames = names;
            }
        }
    }

    /**
     * Leaves type at 0 and every other field null; getScanResult starts from this and fills each
     * column through the setters.
     */
    public ScanResultEntry() {
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public LocalScanEngineConstant.RiskGrade getRiskGrade() {
        return riskGrade;
    }

    public void setRiskGrade(LocalScanEngineConstant.RiskGrade riskGrade) {
        this.riskGrade = riskGrade;
    }

    public List<LocalScanEngineConstant.Risk> getRisks() {
        return risks;
    }

    public void setRisks(List<LocalScanEngineConstant.Risk> risks) {
        this.risks = risks;
    }

    public void setPrivacies(List<LocalScanEngineConstant.PrivacyType> privacies) {
        this.privacies = privacies;
    }

    public List<String> getVirusNames() {
        return virusNames;
    }

    public void setVirusNames(List<String> virusNames) {
        this.virusNames = virusNames;
    }

}
