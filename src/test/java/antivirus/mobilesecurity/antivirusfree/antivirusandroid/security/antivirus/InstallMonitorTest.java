/*
 * Robolectric tests of real-time install scanning. With protection switched on, a PACKAGE_ADDED
 * broadcast starts a background cloud scan of the new package. Each test installs a fake APK,
 * optionally records a verdict or a blacklist row, sends the broadcast, then polls the main looper
 * until the outcome appears. A harmful verdict is stored in ScanResultDatabase and opens
 * InstallMonitorActivity, while an unknown package gets only a toast.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.virusdetail.VirusDetailActivity;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.testing.TestCloud;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.ProtectionStatus;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.Risk;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.RiskGrade;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A package added while real-time protection is on is cloud-scanned against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallMonitorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private TestCloud cloud;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server works directly in the rule's root folder, which the rule deletes after each
        // test.
        cloud = new TestCloud(tmp.getRoot());
        cloud.start();
        // Protection must be on before any broadcast is sent, or the added package is not scanned.
        ProtectionStatus.setActivated(app, true);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void malwareIsStoredAndShownOnTheMonitorScreen() throws Exception {
        File apk = install("com.example.bad", "Bad App");
        // The verdict is recorded after installing but before the broadcast, which is early enough
        // because the scan starts only when the broadcast is handled.
        cloud.knows(apk, TestCloud.MALWARE, "Trojan.Fake");
        added("com.example.bad");

        assertEquals(RiskGrade.MALICIOUS, stored("com.example.bad").getRiskGrade());
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(InstallMonitorActivity.class.getName(), shown.getComponent().getClassName());
        // The intent the app started is used to build the monitor screen, so the screen shows
        // exactly what the scan passed to it.
        InstallMonitorActivity monitor = Robolectric.buildActivity(InstallMonitorActivity.class, shown).setup().get();
        assertEquals("Bad App", text(monitor, R.id.install_monitor_app_name));
        assertEquals(app.getString(R.string.antivirus_malware), text(monitor, R.id.install_monitor_risk_label));
        assertEquals("Trojan.Fake", text(monitor, R.id.install_monitor_virus_names));

        monitor.findViewById(R.id.install_monitor_details_btn).performClick();
        Intent detail = shadowOf(monitor).getNextStartedActivity();
        assertEquals(VirusDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The monitor screen opens the detail screen with from type 3, unlike the results list (1)
        // and the ignore list (2).
        assertEquals(3, detail.getBundleExtra("argument").getInt("extra_virus_detail_from_type"));
    }

    @Test
    public void unknownPackageGetsTheSafeNotice() throws Exception {
        install("com.example.fine", "Fine App");
        added("com.example.fine");

        // Nothing is recorded for this package, so the scan's only visible output is the toast.
        // The loop waits for the toast because the scan answers on another thread.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.install_monitor_app_safe, "Fine App"), ShadowToast.getTextOfLatestToast());
        // A safe package leaves no stored result and starts no activity.
        assertNull(ScanResultDatabase.getInstance(app).getScanResult("com.example.fine"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void blacklistRowOverridesTheCloudsGrade() throws Exception {
        install("com.example.listed", "Listed App");
        // No cloud verdict is recorded here. The stored grade, virus names and risks all come from
        // the blacklist row, and PRIVACY is given as an empty string.
        TestCloud.blacklist("com.example.listed", "HIGH_RISK", "{\"Bl.Spy\": {\"en\": \"Spies\"}}",
                "{\"PRIVACY\": \"\"}");
        added("com.example.listed");

        ScanResultEntry entry = stored("com.example.listed");
        assertEquals(RiskGrade.HIGH_RISK, entry.getRiskGrade());
        assertEquals(Collections.singletonList("Bl.Spy"), entry.getVirusNames());
        assertEquals(Arrays.asList(Risk.PRIVACY), entry.getRisks());
    }

    private File install(String packageName, String label) throws Exception {
        // The APK is built and registered with the package manager before any broadcast, so the
        // scan can find it by package name.
        File apk = cloud.makeApk(packageName, label);
        cloud.install(apk, packageName, label);
        return apk;
    }

    private void added(String packageName) {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        // A UID extra is added, as on the system's own package-added broadcast.
        intent.putExtra(Intent.EXTRA_UID, 10100);
        app.sendBroadcast(intent);
    }

    /**
     * The scan runs on a background thread and reports on the main thread once the stub server
     * answers.
     */
    private ScanResultEntry stored(String packageName) throws Exception {
        // Waits for the monitor screen to be started, using peek so the intent stays queued for
        // the caller. The wait times out when no screen opens, so this helper only suits packages
        // the scan finds harmful.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return ScanResultDatabase.getInstance(app).getScanResult(packageName);
    }

    /**
     * Polls for up to 10 seconds. Each pass drains the main looper, checks the condition, fails
     * with "timed out" once the deadline passes, and sleeps 10 ms so the background scan can
     * progress.
     */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static String text(InstallMonitorActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
