/*
 * Represents the warning row shown when real-time protection is not on. The constructor fixes type
 * 7, which CREATOR uses to rebuild this class, and category 2. protectionLevel is written after
 * the base fields and read back in the same order. Title, description, detail and icons are fixed
 * resources. getStatus is not overridden, so it returns whatever setStatus stored, which is null
 * by default.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;

/**
 * 实时监控model
 */
public class ProtectModel extends VirusModel {

    /**
     * Carried through parcels and the setter, though none of the display getters here read it.
     */
    private int protectionLevel;

    public ProtectModel() {
        setType(7);
        setCategory(2);
    }

    ProtectModel(Parcel in) {
        super(in);
        // The level is read after super(in) consumes the base fields, matching writeToParcel.
        protectionLevel = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(protectionLevel);
    }

    public int getProtectionLevel() {
        return protectionLevel;
    }

    public void setProtectionLevel(int protectionLevel) {
        this.protectionLevel = protectionLevel;
    }

    @Override
    public String getTitle() {
        return AntivirusApp.getInstance().getString(R.string.real_protect_not_open);
    }


    @Override
    public String getDescription() {
        return AntivirusApp.getInstance().getString(R.string.ensure_real_time_protection);

    }

    @Override
    public String getDetail() {
        return AntivirusApp.getInstance().getString(R.string.real_time_proction);
    }


    @Override
    public Drawable getIcon() {
        return ContextCompat.getDrawable(AntivirusApp.getInstance(), R.drawable.antivirus_protect_item);
    }

    @Override
    public Drawable getSecondaryIcon() {
        // The secondary icon reuses the main icon.
        return getIcon();
    }
}
