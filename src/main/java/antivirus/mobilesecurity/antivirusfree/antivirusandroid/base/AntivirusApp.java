/*
 * Stores the static application instance and starts the app's process-wide setup when the process
 * starts.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.base;

import android.app.Application;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.InstallMonitorActivity;

import com.dianxinos.library.env.LibraryEnv;

/**
 * The application. Its instance is the context the app's singletons and services use.
 */
public class AntivirusApp extends Application {
    private static AntivirusApp instance;

    public static AntivirusApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set before anything else, so the library setup and the listener
        // registration below can already reach it through getInstance.
        instance = this;
        LibraryEnv.init(this);
        PackageChangeReceiver.register(InstallMonitorActivity.packageListener);
    }
}
