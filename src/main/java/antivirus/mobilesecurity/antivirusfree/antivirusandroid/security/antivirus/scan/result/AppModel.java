/*
 * Represents one flagged installed app as a row in the scan result list. The public constructor
 * sets type 6, which VirusModel.CREATOR reads to rebuild this class. writeToParcel appends the
 * ScanResultEntry after the base fields, and the Parcel constructor reads them back in that order.
 * Title and icon are looked up by package name on each call, the description comes from the first
 * risk, and the status comes from the category.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.AppInfoManager;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.InstalledApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.virusdetail.VirusDetailFragment;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.Risk;

import java.util.List;

public class AppModel extends VirusModel {

    /**
     * The getters below dereference this entry, so it must be set before they run.
     */
    private ScanResultEntry scanResult;

    public  AppModel(){
        setType(6);
    }

    /**
     * VirusModel.CREATOR uses this constructor. super(in) consumes the base fields, which leaves
     * the stream at the serialized entry.
     */
    AppModel(Parcel in) {
        super(in);
        scanResult = (ScanResultEntry) in.readSerializable();
    }

    public ScanResultEntry getScanResult() {
        return scanResult;
    }

    public void setScanResult(ScanResultEntry scanResult) {
        this.scanResult = scanResult;
    }

    @Override
    public String getStatus() {
        // Category 1 reads as malicious; any other value, including the unset 0, reads as a
        // problem. The status field that fromScanResult stores is not consulted here.
        if (getCategory() == 1) {
            return AntivirusApp.getInstance().getResources().getString(R.string.antivirus_scan_result_malicious);
        } else {
            return AntivirusApp.getInstance().getResources().getString(R.string.antivirus_scan_result_problem);
        }
    }

    @Override
    public String getDescription() {
        // Only the first risk counts: for risks [A, B], A's string is shown if riskStringIds maps
        // A. A null or empty list, a null first risk or an unmapped risk all give an empty string.
        List<Risk> risks = scanResult.getRisks();
        if (risks != null && !risks.isEmpty()) {
            Risk risk = risks.get(0);
            if (risk != null) {
                Integer stringId = VirusDetailFragment.riskStringIds.get(risk);
                if (stringId != null) {
                    return AntivirusApp.getInstance().getString(stringId);
                }
            }
        }

        return "";
    }

    @Override
    public String getTitle() {
        // If AppInfoManager does not know the package, the raw package name stands in for the
        // label.
        InstalledApp app = AppInfoManager.getInstance().getAppInfo(getScanResult().getPackageName());
        if (app == null) {
            return getScanResult().getPackageName();
        } else {
            return app.getLabel();
        }

    }

    @Override
    public Drawable getIcon() {
        InstalledApp app = AppInfoManager.getInstance().getAppInfo(getScanResult().getPackageName());
        if (app != null) {
            return app.getIcon();
        } else {
            return ContextCompat.getDrawable(AntivirusApp.getInstance(), R.drawable.default_apk_icon);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields, then scanResult.
        super.writeToParcel(dest, flags);
        // This write must come after super's writes, so that AppModel(Parcel) finds the entry
        // exactly where super(in) stops reading.
        dest.writeSerializable(scanResult);

    }

}
