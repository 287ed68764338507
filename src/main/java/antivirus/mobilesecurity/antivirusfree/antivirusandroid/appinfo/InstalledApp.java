/*
 * Wraps one PackageInfo together with the PackageManager that produced it. The label and icon are
 * loaded through that manager on every call, while the apk's MD5 is computed on first request and
 * then cached.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * A package installed on this device: its PackageInfo, apk, label, icon and the apk's MD5.
 */
public class InstalledApp {
    private final PackageInfo packageInfo;
    private final PackageManager packageManager;
    private String md5;

    /**
     * True for an app on the system image (updated or not).
     */
    public final boolean isSystem;

    InstalledApp(PackageManager packageManager, PackageInfo packageInfo) {
        this.packageManager = packageManager;
        this.packageInfo = packageInfo;
        // A missing applicationInfo counts as not system.
        isSystem = packageInfo.applicationInfo != null
                && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    /**
     * The apk's path.
     */
    public String getPath() {
        return packageInfo.applicationInfo.sourceDir;
    }

    public String getLabel() {
        return packageInfo.applicationInfo.loadLabel(packageManager).toString();
    }

    public Drawable getIcon() {
        return packageInfo.applicationInfo.loadIcon(packageManager);
    }

    /**
     * The apk's MD5 in hex, computed once; null when the apk can't be read.
     */
    public synchronized String getMd5() {
        if (md5 == null) {
            md5 = Md5Utils.getFileMd5(getPath());
        }
        return md5;
    }
}
