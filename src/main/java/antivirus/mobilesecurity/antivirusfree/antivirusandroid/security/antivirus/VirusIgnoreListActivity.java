/*
 * onResume rebuilds two maps from the trust table each time the screen shows, then hands the
 * trusted list to the adapter, which is constructed with this activity. Icons come from
 * ScanWhitelist first and otherwise from the installed app. A row's stored scan result is looked
 * up by the same package key. The maps are package-private, and they are filled before
 * replaceItems, so they are complete when the adapter gets the new rows.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.AppInfoManager;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.InstalledApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.TrustedApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.whitelist.ScanWhitelist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ignore list: the trusted apps and the ignored item types (virus_clipboard, virus_log,
 * real_time) of the trust table, each with a Restore button.
 */
public class VirusIgnoreListActivity extends AppCompatActivity {

    /**
     * Package (or item type) of each row to its icon.
     */
    final Map<String, Drawable> appIcons = new HashMap<String, Drawable>();

    /**
     * Package of each row to its stored scan result; rows without one open nothing.
     */
    final Map<String, ScanResultEntry> scanResults = new HashMap<String, ScanResultEntry>();

    /**
     * Created once in onCreate with an empty list; onResume replaces its rows.
     */
    private IgnoreListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.av_ignore_list);
        adapter = new IgnoreListAdapter(this, this, new ArrayList<TrustedApp>());
        ((ListView) findViewById(R.id.ignore_list)).setAdapter(adapter);
    }

    /**
     * Reloads the rows each time the screen shows, since the detail screen opened from a row can
     * restore or uninstall that app.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ScanResultDatabase database = ScanResultDatabase.getInstance(this);
        List<TrustedApp> trustedApps = database.getTrustedApps();
        // Cleared first, so packages no longer trusted leave no stale icon or result behind.
        appIcons.clear();
        scanResults.clear();
        for (TrustedApp trustedApp : trustedApps) {
            String packageName = trustedApp.getPackageName();
            // A whitelist icon wins; the installed app's icon is used only when the whitelist has
            // none.
            Drawable icon = ScanWhitelist.getIcon(packageName);
            if (icon == null) {
                InstalledApp installedApp = AppInfoManager.getInstance().getAppInfo(packageName);
                if (installedApp != null) {
                    icon = installedApp.getIcon();
                }
            }
            // Stored even when it is null because neither source had an icon.
            appIcons.put(packageName, icon);
            ScanResultEntry entry = database.getScanResult(packageName);
            // Packages without a stored result get no key, which is how a row opens nothing.
            if (entry != null) {
                scanResults.put(packageName, entry);
            }
        }
        // Called last, after both maps are filled.
        adapter.replaceItems(trustedApps);
    }
}
