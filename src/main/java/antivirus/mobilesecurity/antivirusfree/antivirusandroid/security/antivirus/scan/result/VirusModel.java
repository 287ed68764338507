/*
 * Base result row for the antivirus scan, and the single Parcelable type for every row kind. It
 * holds display text, category, type, selection, risk and flag fields. writeToParcel writes them
 * in a fixed order that the Parcel constructor reads back, and subclasses append their own field
 * after. CREATOR peeks at the type to pick the subclass, so a list of mixed rows survives a parcel
 * round trip with each row's overrides intact. fromScanResult turns an engine result into an
 * AppModel, setting category, status, selection, title and icon from the risk grade and the
 * installed app.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.AppInfoManager;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.InstalledApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.ScanItem;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.RiskGrade;

public class VirusModel implements Parcelable, ScanItem {
    /**
     * In fromScanResult, 1 goes with malicious apps and 2 with high-risk ones; the value 0 stays
     * when neither grade applies.
     */
    private int category;
    /**
     * Picks the subclass in CREATOR: 4 clipboard, 5 log, 6 app, 7 protection; any other value
     * rebuilds a plain VirusModel.
     */
    private int type;
    private boolean selected;
    private String title;
    private String description ="";
    private String status;
    /**
     * No setter exists, so this stays null in the base class; subclasses override getSecondaryIcon
     * instead.
     */
    private Drawable secondaryIcon;
    /**
     * Drawables are not parceled, so a rebuilt base model has no icon; the subclass getters load
     * theirs again.
     */
    private Drawable icon;
    private boolean highRisk;
    private String detail;
    /**
     * Written to and read from parcels, but nothing else here reads it.
     */
    private int flags;

    public VirusModel() {
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public long getWeight() {
        return 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Drawable getSecondaryIcon() {
        return secondaryIcon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isHighRisk() {
        return highRisk;
    }

    public void setHighRisk(boolean highRisk) {
        this.highRisk = highRisk;
    }

    public String getDetail() {
        return detail;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AntivirusModel : [");
        sb.append("type=" + type + ", ");
        sb.append(" [category=" + category + "]");
        return sb.toString();
    }
    @Override
    public int describeContents() {
        // Returns 0 because none of the written fields carries a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor field for field, because CREATOR relies
        // on category and type being the first two ints. The icons are not written.
        dest.writeInt(this.category);
        dest.writeInt(this.type);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.status);
        dest.writeString(this.detail);
        dest.writeByte(this.highRisk ? (byte) 1 : (byte) 0);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeInt(this.flags);
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them. Subclasses call this first,
     * then read their own field.
     */
    protected VirusModel(Parcel in) {
        this.category = in.readInt();
        this.type = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.status = in.readString();
        this.detail = in.readString();
        this.highRisk = in.readByte() != 0;
        this.selected = in.readByte() != 0;
        this.flags = in.readInt();
    }

    public static final Creator<VirusModel> CREATOR = new Creator<VirusModel>() {
        @Override
        public VirusModel createFromParcel(Parcel source) {
            // The type, written second, picks the subclass, so its getters and fields come back.
            int start = source.dataPosition();
            // This read skips the category int.
            source.readInt();
            int type = source.readInt();
            // Rewinding lets the chosen constructor read from the start, category included. For
            // example, a clipboard row's stream begins [2, 4, ...], so type 4 selects ClipModel.
            source.setDataPosition(start);
            switch (type) {
                case 4:
                    return new ClipModel(source);
                case 5:
                    return new LogModel(source);
                case 6:
                    return new AppModel(source);
                case 7:
                    return new ProtectModel(source);
                default:
                    return new VirusModel(source);
            }
        }

        @Override
        public VirusModel[] newArray(int size) {
            return new VirusModel[size];
        }
    };

    /**
     * With a grade other than MALICIOUS or HIGH_RISK, the category stays 0 and the status stays
     * null, so the row is neither selected nor high-risk. MALICIOUS gives selected but not
     * high-risk; HIGH_RISK gives the reverse.
     */
    public static AppModel fromScanResult(ScanResultEntry scanResult) {
        AppModel model = new AppModel();
        Context context = AntivirusApp.getInstance();
        if(scanResult.getRiskGrade() == RiskGrade.MALICIOUS){
            model.setCategory(1);
            model.setStatus(context.getString(R.string.antivirus_scan_result_malicious));
        }else if(scanResult.getRiskGrade() == RiskGrade.HIGH_RISK){
            model.setCategory(2);
            model.setStatus(context.getString(R.string.antivirus_scan_result_problem));
        }
        // AppModel overrides getDescription to derive text from the risks, so this fixed value is
        // seen only through the base field, for example in the parcel.
        model.setDescription("Steal SMS");
        model.setHighRisk(model.getCategory() == 2);
        model.setSelected(model.getCategory() == 1);
        model.setScanResult(scanResult);
        InstalledApp app = AppInfoManager.getInstance().getAppInfo(scanResult.getPackageName());
        // Title and icon are set only for a known app; otherwise the AppModel getters supply the
        // package name and the default icon themselves.
        if(app != null){
            model.setTitle(app.getLabel());
            PackageManager pm = AntivirusApp.getInstance().getPackageManager();
            try {
                model.setIcon(pm.getApplicationInfo(model.getScanResult().getPackageName(), 0).loadIcon(pm));
            } catch (Exception e) {
                model.setIcon(AntivirusApp.getInstance().getResources().getDrawable(R.drawable.default_apk_icon));
            }
        }
        return model;
    }
}
