/*
 * Static helpers over PackageManager: reading the label, icon and package name from an apk file,
 * checking whether a package is installed, and starting the system uninstall screen. None of them
 * keeps state.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppInfoUtils {

    /**
     * Reads the label, icon and package name from the apk at apkPath; null when the file is not a
     * readable apk.
     */
    public static ApkInfo getAppInfo(Context context, String apkPath) {
        if (apkPath == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        // Flags 0 ask only for basic package info, which is enough for the application info used
        // below.
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, 0);
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = packageInfo.applicationInfo;
        // The archive's resources are found through these paths.
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        ApkInfo info = new ApkInfo();
        info.packageName = packageInfo.packageName;
        // loadLabel falls back to the package name when the apk declares no label.
        info.label = appInfo.loadLabel(pm).toString();
        info.icon = appInfo.loadIcon(pm);
        return info;
    }

    /**
     * A name the package manager does not know yields false.
     */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the system's uninstall screen for the package; newTask is needed when context is not
     * an activity.
     */
    public static void startUninstall(Context context, String packageName, boolean newTask) {
        // ACTION_DELETE takes the package in this URI form, e.g. package:com.example.app.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
