/*
 * Represents clipboard text flagged by the scan as one result row. The constructor fixes type 4,
 * which CREATOR uses to rebuild this class, and category 2. The clipboard text is the only extra
 * state: it is written after the base fields, read back in the same order, and returned as the
 * detail. Title, description, status and both icons come from fixed resources.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;

/**
 * 安全剪切板
 */
public class ClipModel extends VirusModel {
    /**
     * The flagged clipboard text. It stays null until setContent is called and is returned by
     * getDetail.
     */
    private String content;

    public ClipModel() {
        setType(4);
        // Category 2 is the value fromScanResult gives high-risk apps, whose status reads as a
        // problem.
        setCategory(2);
    }

    ClipModel(Parcel in) {
        super(in);
        // The text is read after super(in) consumes the base fields, matching the order
        // writeToParcel uses.
        content = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(content);
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String getTitle() {
        return AntivirusApp.getInstance().getString(R.string.antivirus_clip_not_clean);
    }


    @Override
    public String getDescription() {
        return AntivirusApp.getInstance().getString(R.string.antivirus_clip_text);
    }

    @Override
    public String getDetail() {
        return content;
    }

    @Override
    public Drawable getIcon() {
        return ContextCompat.getDrawable(AntivirusApp.getInstance(), R.drawable.antivirus_cut_edition_item);
    }

    @Override
    public Drawable getSecondaryIcon() {
        // The secondary icon is the same drawable as the main icon, so the base field is never
        // consulted.
        return getIcon();
    }

    @Override
    public String getStatus() {
        return AntivirusApp.getInstance().getString(R.string.antivirus_scan_result_problem);
    }
}
