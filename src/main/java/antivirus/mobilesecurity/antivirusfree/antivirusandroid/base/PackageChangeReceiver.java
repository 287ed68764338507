/*
 * Keeps one static listener list and one static receiver shared by every caller. register and
 * unregister are synchronized on the class, and onReceive copies the list under the same lock
 * before it tells each listener. The registration is tied to the application instance returned by
 * AntivirusApp.getInstance(). Each broadcast's package name comes from the data URI's
 * scheme-specific part, and its action picks the callback every listener gets.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the system's package added, removed and changed broadcasts and tells the registered
 * listeners. It registers itself with the application context when the first listener comes and
 * unregisters when the last one goes.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    /**
     * Listeners in registration order; each appears at most once, because register checks contains
     * first.
     */
    private static final List<PackageChangeListener> sListeners = new ArrayList<>();
    private static PackageChangeReceiver sReceiver;
    /**
     * The application the receiver is registered with. A new application instance (as a host
     * that starts the app again in the same process makes) gets its own registration.
     */
    private static Context sRegisteredWith;

    /**
     * Registers the receiver whenever the current application differs from the one last used, then
     * adds the listener if it is absent. Example: the first call registers and adds; a second call
     * with the same listener on the same application does neither.
     */
    public static synchronized void register(PackageChangeListener listener) {
        Context app = AntivirusApp.getInstance();
        if (sRegisteredWith != app) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            // Package broadcasts carry a package: URI, so a filter without this scheme would match
            // none of them.
            filter.addDataScheme("package");
            sReceiver = new PackageChangeReceiver();
            app.registerReceiver(sReceiver, filter);
            sRegisteredWith = app;
        }
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    /**
     * Removing an unknown listener changes nothing. Only when the list ends up empty is the
     * receiver unregistered and sRegisteredWith set to null, so a later register registers anew.
     */
    public static synchronized void unregister(PackageChangeListener listener) {
        sListeners.remove(listener);
        if (sListeners.isEmpty() && sRegisteredWith != null) {
            sRegisteredWith.unregisterReceiver(sReceiver);
            sRegisteredWith = null;
            sReceiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // Without a data URI there is no package name to report, so no listener is told.
        if (data == null) {
            return;
        }
        String packageName = data.getSchemeSpecificPart();
        int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
        String action = intent.getAction();
        List<PackageChangeListener> listeners;
        synchronized (PackageChangeReceiver.class) {
            // A copy, since a listener may unregister while it is told.
            listeners = new ArrayList<>(sListeners);
        }
        // Each listener gets only the callback matching the action; an action outside the three
        // reaches none.
        for (PackageChangeListener listener : listeners) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                listener.onPackageAdded(context, packageName, uid);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                listener.onPackageRemoved(context, packageName, uid);
            } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                listener.onPackageChanged(context, packageName, uid);
            }
        }
    }
}
