/*
 * Collects one package's blacklist verdict: a risk grade plus virus and risk names, each with a
 * description. Names are kept in insertion order in lists, while descriptions are looked up by
 * name in maps. Adding a name twice therefore lists it twice but keeps only the last description.
 * The getters return the live lists, so callers see, and can change, the stored names.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.blacklist;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlackResult {

    private String packageName;

    private LocalScanEngineConstant.RiskGrade grade;

    // list of virus names
    private List<String> virusNames = new ArrayList<>();

    // key is virus name, value is virus desc
    private Map<String, String> virusDescs = new HashMap<>();

    // list of risk names
    private List<String> riskNames = new ArrayList<>();

    // key is risk name, value is risk desc
    private Map<String, String> riskDescs = new HashMap<>();

    public void addVirus(String name, String desc) {
        this.virusNames.add(name);
        this.virusDescs.put(name, desc);
    }

    /**
     * The queried name is trimmed before the lookup, so a name stored with surrounding spaces by
     * addVirus is not found; a null name throws.
     */
    public String getVirusDesc(String virName) {
        return virusDescs.get(virName.trim());
    }

    public List<String> getVirusNames() {
        return virusNames;
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    public LocalScanEngineConstant.RiskGrade getGrade() {
        return grade;
    }

    /**
     * The text must match a RiskGrade constant exactly; RiskGrade.valueOf throws on any other name
     * or on null.
     */
    public void setGrade(String grade) {
        this.grade = LocalScanEngineConstant.RiskGrade.valueOf(grade);
    }

    public void addRisk(String riskName, String riskDesc) {
        this.riskNames.add(riskName);
        this.riskDescs.put(riskName, riskDesc);
    }

    /**
     * Unlike getVirusDesc, the name is used as given, without trimming.
     */
    public String getRiskDesc(String riskName) {
        return this.riskDescs.get(riskName);
    }

    public List<String> getRiskNames() {
        return riskNames;
    }

    @Override
    public String toString() {
        return "BlackResult [mPkg=" + packageName + ", mGrade=" + grade + ", mVirusNames="
                + virusNames + ", mVirusDescsMap=" + virusDescs + ", mRiskNames="
                + riskNames + ", mRiskDescsMap=" + riskDescs + "]";
    }
}
