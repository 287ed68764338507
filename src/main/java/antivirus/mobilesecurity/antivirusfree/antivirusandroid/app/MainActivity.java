/*
 * Hosts the virus scan flow. On a fresh start it adds VirusScanFragment under a fixed tag, Back is
 * offered first to that fragment, and the options menu opens the ignore list. The scan fragments
 * call back into it to read the entry source and to log the clean and result-page events.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.Menu;
import android.view.MenuItem;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult.VirusScanFragment;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.StatsTracker;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.VirusIgnoreListActivity;

/**
 * The launcher. It shows the scan screen in R.id.content; the screens after it take its place
 * there, and the result cards come in R.id.result_page below. The action bar lies over the
 * content, so a screen that makes it transparent shows its own header behind it.
 */
public class MainActivity extends AppCompatActivity {
    /** The launching intent's extra naming where the user came from: "main" or "scene". */
    private static final String EXTRA_FROM = "from";
    /**
     * The tag under which the scan fragment is added, and by which onBackPressed finds it again.
     */
    private static final String TAG_SCAN = "app.homescan.VirusScanFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView installs the content, which
        // is why this call comes first.
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_main);
        // After a recreation the fragment manager restores the scan fragment itself; adding it
        // again would stack a second copy in R.id.content.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.content, new VirusScanFragment(), TAG_SCAN).commit();
        }
    }

    /** Where the user came from; "main" when the launching intent does not say. */
    public String getEntrySource() {
        String from = getIntent().getStringExtra(EXTRA_FROM);
        // Example: a launch with no extra gives "main", and an intent carrying from="scene" gives
        // "scene".
        return from == null ? "main" : from;
    }

    /** The scan found nothing, or the results list was emptied: the result page comes next. */
    public void onScanClean() {
        // Logged as "scan_clean" in the "virus_scan" category with the value 1, once per call.
        StatsTracker.getInstance(this).logEvent("virus_scan", "scan_clean", 1);
    }

    /** The result page has played its enter animation. */
    public void onResultPageShown() {
        StatsTracker.getInstance(this).logEvent("virus_result", "result_page_shown", 1);
    }

    @Override
    public void onBackPressed() {
        // While scanning, the scan screen takes Back to ask whether to stop.
        Fragment fragment = getFragmentManager().findFragmentByTag(TAG_SCAN);
        // The instanceof test also covers a missing fragment: findFragmentByTag returns null then,
        // and Back goes to the default handling.
        if (fragment instanceof VirusScanFragment && ((VirusScanFragment) fragment).handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item goes to the default handling.
        if (item.getItemId() == R.id.action_ignore_list) {
            startActivity(new Intent(this, VirusIgnoreListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
