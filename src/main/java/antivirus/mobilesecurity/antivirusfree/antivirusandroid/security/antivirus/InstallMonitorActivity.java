/*
 * Ties package broadcasts to the monitor screen. packageListener passes a CloudScanTask for each
 * newly added package while protection is activated, and it closes any open screen for a package
 * once that package is removed. showScanResult opens the screen with a ScanResultEntry as a
 * serializable extra. onCreate reads the entry back, records the screen in openScreens and fills
 * in the name, risk label and virus names. Screens leave openScreens in onDestroy, and
 * finishForPackage walks that list to finish each screen whose entry matches.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.virusdetail.VirusDetailActivity;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.AppInfoManager;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.InstalledApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.PackageChangeListener;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanUtils;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.prefs.AntivirusPrefs;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.ProtectionStatus;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.AppInfoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The install monitor: the screen shown for a newly installed app that the cloud scan found risky,
 * with its name, risk label and virus names, Uninstall and Details.
 */
public class InstallMonitorActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The key under which showScanResult stores the entry and onCreate reads it back.
     */
    private static final String EXTRA_SCAN_RESULT = "extra_scan_result";

    /**
     * The monitor screens now open, so that finishForPackage can close one.
     */
    private static final List<InstallMonitorActivity> openScreens = new ArrayList<InstallMonitorActivity>();

    /**
     * Registered by AntivirusApp: a package added while real-time protection is on is cloud-scanned
     * off the main thread, since the scan waits on the network. A removed package closes its
     * monitor screen.
     */
    public static final PackageChangeListener packageListener = new PackageChangeListener() {
        @Override
        public void onPackageAdded(Context context, String packageName, int uid) {
            // Nothing is scanned while protection is off, or when AppInfoManager knows nothing of
            // the package.
            if (ProtectionStatus.isActivated(context)) {
                InstalledApp installedApp = AppInfoManager.getInstance().getAppInfo(packageName);
                if (installedApp != null) {
                    // As before ScanTask's scans: the engine answers 1008 until the SDK is set up.
                    AntivirusPrefs.initScanSdk();
                    // The task is built with the installed path, the package name and the
                    // application context, so it does not keep the receiving context alive.
                    com.dianxinos.library.i.f.a(new CloudScanTask(installedApp.getPath(), packageName,
                            context.getApplicationContext(), false, false));
                }
            }
        }

        @Override
        public void onPackageRemoved(Context context, String packageName, int uid) {
            // This is also what closes the screen after its Uninstall button has led to a removal.
            finishForPackage(packageName);
        }

        @Override
        public void onPackageChanged(Context context, String packageName, int uid) {
        }
    };

    /**
     * Set once in onCreate from the intent; finishForPackage reads it on every screen in
     * openScreens.
     */
    private ScanResultEntry entry;

    /**
     * A short notice that the newly installed app is safe.
     */
    public static void showAppSafe(Context context, String appName) {
        // appName fills the format argument of the string.
        Toast.makeText(context, context.getString(R.string.install_monitor_app_safe, appName),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the monitor screen for the entry. from tells where the scan came from (11: the install
     * monitor); the screen is the same for each.
     */
    public static void showScanResult(Context context, ScanResultEntry entry, int from) {
        Intent intent = new Intent(context, InstallMonitorActivity.class);
        intent.putExtra(EXTRA_SCAN_RESULT, entry);
        // NEW_TASK lets the screen be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Closes the open monitor screens for the package.
     */
    public static void finishForPackage(String packageName) {
        // Iterates over a copy, so openScreens can change during the loop without a
        // ConcurrentModificationException.
        for (InstallMonitorActivity screen : new ArrayList<InstallMonitorActivity>(openScreens)) {
            // TextUtils.equals treats two nulls as equal and never throws on a null argument.
            if (TextUtils.equals(packageName, screen.entry.getPackageName())) {
                screen.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.av_install_monitor);
        entry = (ScanResultEntry) getIntent().getSerializableExtra(EXTRA_SCAN_RESULT);
        // Added here and removed in onDestroy, so the list holds only screens that were created
        // and not yet destroyed.
        openScreens.add(this);

        // Falls back to the package name when AppInfoManager has no record of the app.
        InstalledApp installedApp = AppInfoManager.getInstance().getAppInfo(entry.getPackageName());
        ((TextView) findViewById(R.id.install_monitor_app_name)).setText(
                installedApp != null ? installedApp.getLabel() : entry.getPackageName());
        ((TextView) findViewById(R.id.install_monitor_risk_label)).setText(
                ScanUtils.getRiskGradeLabel(this, entry.getRiskGrade()));
        // Without virus names, the text view keeps its layout default.
        if (entry.getVirusNames() != null) {
            ((TextView) findViewById(R.id.install_monitor_virus_names)).setText(
                    TextUtils.join("\n", entry.getVirusNames()));
        }
        findViewById(R.id.install_monitor_uninstall_btn).setOnClickListener(this);
        findViewById(R.id.install_monitor_details_btn).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        openScreens.remove(this);
    }

    @Override
    public void onClick(View v) {
        // Any other click is treated as Details, since only the two buttons get this listener.
        if (v.getId() == R.id.install_monitor_uninstall_btn) {
            // The screen closes when the package is removed.
            AppInfoUtils.startUninstall(this, entry.getPackageName(), true);
        } else {
            // The detail screen takes its arguments as a Bundle under "argument", here with the
            // entry and a from type of 3.
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra_virus_detail_item", entry);
            bundle.putInt("extra_virus_detail_from_type", 3);
            Intent intent = new Intent(this, VirusDetailActivity.class);
            intent.putExtra("argument", bundle);
            startActivity(intent);
            // Finishing here means that going back from the detail screen does not return to this
            // screen.
            finish();
        }
    }
}
