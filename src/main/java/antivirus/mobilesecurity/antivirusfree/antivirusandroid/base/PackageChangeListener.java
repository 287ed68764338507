/*
 * Three callbacks, one per package action, each given the receiving context, the package name and
 * the uid, which is -1 when the broadcast carries none.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.base;

import android.content.Context;

/**
 * Told by PackageChangeReceiver when a package is added, removed or changed.
 */
public interface PackageChangeListener {

    void onPackageAdded(Context context, String packageName, int uid);

    void onPackageRemoved(Context context, String packageName, int uid);

    void onPackageChanged(Context context, String packageName, int uid);
}
