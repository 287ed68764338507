/*
 * Wraps PackageManager lookups in InstalledApp objects. Both lookups get the PackageManager from
 * AntivirusApp's instance, so they work only after the application's onCreate has run.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the packages installed on this device through the PackageManager.
 */
public class AppInfoManager {
    private static final AppInfoManager instance = new AppInfoManager();

    public static AppInfoManager getInstance() {
        return instance;
    }

    public static List<InstalledApp> getInstalledApps() {
        PackageManager pm = AntivirusApp.getInstance().getPackageManager();
        List<InstalledApp> apps = new ArrayList<InstalledApp>();
        // Flags 0 ask for basic PackageInfo only, without permissions, signatures or components.
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            apps.add(new InstalledApp(pm, info));
        }
        return apps;
    }

    /**
     * The installed package of that name, or null when it is not installed.
     */
    public InstalledApp getAppInfo(String packageName) {
        if (packageName == null) {
            return null;
        }
        PackageManager pm = AntivirusApp.getInstance().getPackageManager();
        // NameNotFoundException, thrown for a package that is not installed, becomes null, just as
        // a null name does before any lookup.
        try {
            return new InstalledApp(pm, pm.getPackageInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
