/*
 * Robolectric tests that drive VirusDetailActivity against a stub cloud server that builds a fake
 * APK, records a verdict for it and installs it into the shadow package manager. Each test builds
 * a ScanResultEntry and passes it to open(), which waits until the activity has finished loading.
 * The test then reads the header, the list rows and the bottom button, or clicks an action and
 * checks the result code, the echoed "delete_position" extra and what changed on disk or in the
 * database. setUp starts a fresh server for each test, and tearDown destroys the activity before
 * stopping it.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.virusdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.TrustedApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.testing.TestCloud;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.Risk;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.RiskGrade;
import com.baidu.security.scansdk.model.FileScanResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VirusDetailTest {
    /**
     * Every entry, the fake APK, the database rows and the removal broadcast share this one
     * package name, so lookups by package all meet the same record.
     */
    private static final String PKG = "com.example.evil";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestCloud cloud;
    private File apk;
    /**
     * Kept in a field so tearDown can destroy the activity. It stays null when a test fails before
     * open() runs.
     */
    private ActivityController<VirusDetailActivity> controller;

    @Before
    public void setUp() throws Exception {
        // newFolder gives the server its own directory under the rule's root, and the rule deletes
        // it after each test.
        cloud = new TestCloud(tmp.newFolder());
        // The APK exists before the server starts. Each test then records a verdict for it with
        // knows and, where needed, installs it.
        apk = cloud.makeApk(PKG, "Evil Tool");
        cloud.start();
    }

    @After
    public void tearDown() throws Exception {
        // Skipped when no activity was built, for example when a test failed before calling
        // open().
        if (controller != null) {
            controller.destroy();
        }
        cloud.stop();
    }

    private VirusDetailActivity open(ScanResultEntry entry, int fromType) {
        // As the results list (from type 1) and the ignore list (type 2) start it.
        Bundle args = new Bundle();
        args.putSerializable("extra_virus_detail_item", entry);
        args.putInt("extra_virus_detail_from_type", fromType);
        // The position is not read by the tests. The activity echoes it back as "delete_position",
        // which is why the result assertions expect 3.
        args.putInt("extra_virus_detail_item_position", 3);
        // The three values travel nested in one Bundle under "argument", not as separate intent
        // extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirusDetailActivity.class)
                .putExtra("argument", args);
        // setup() takes the activity through create, start, resume and visible, so the views and
        // toolbar menu exist when this returns.
        controller = Robolectric.buildActivity(VirusDetailActivity.class, intent).setup();
        VirusDetailActivity activity = controller.get();
        View loading = activity.findViewById(R.id.loading);
        // Loading runs off the main thread. This polls for up to 10 seconds: idle() runs tasks
        // posted to the main looper, and yield gives the worker thread a chance to run.
        long deadline = System.currentTimeMillis() + 10000;
        while (loading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // If the spinner is still visible at the deadline, the test fails here instead of reading
        // half-filled views.
        assertEquals(View.GONE, loading.getVisibility());
        return activity;
    }

    /**
     * Builds an installed-app entry (type 1) for PKG pointing at the fake APK. It always carries
     * the single risk PAYMENT, and the virus names keep the order given.
     */
    private ScanResultEntry appEntry(RiskGrade grade, String... virusNames) {
        ScanResultEntry entry = new ScanResultEntry();
        entry.setType(1);
        entry.setPackageName(PKG);
        entry.setPath(apk.getPath());
        entry.setRiskGrade(grade);
        // Both lists are wrapped in ArrayList so the entry holds mutable lists it can change.
        entry.setRisks(new ArrayList<>(Arrays.asList(Risk.PAYMENT)));
        entry.setVirusNames(new ArrayList<>(Arrays.asList(virusNames)));
        return entry;
    }

    private static String text(VirusDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Turns the adapter into text. A DetailItem becomes "name: description", and any other item is
     * taken as a string resource id for a section header, such as "Threats". A risk row with an
     * empty name therefore reads ": Privacy theft".
     */
    private static List<String> rows(VirusDetailActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            rows.add(row instanceof DetailItem ? ((DetailItem) row).name + ": "
                    + ((DetailItem) row).description : activity.getString((Integer) row));
        }
        return rows;
    }

    /**
     * Clicks the positive button of the most recent dialog, then drains the main looper so work
     * posted by the click handler runs before the assertions.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appDetailShowsThreatsRisksAndPermissions() throws Exception {
        // The cloud describes only Trojan.Cloud. Its description comes back as "Trojan.Cloud
        // description", as asserted below.
        cloud.knows(apk, TestCloud.MALWARE, "Trojan.Cloud");
        cloud.install(apk, PKG, "Evil Tool");
        // INTERNET is requested too, but only SEND_SMS must show up under the sensitive
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(PKG).requestedPermissions = new String[]{
                "android.permission.INTERNET", "android.permission.SEND_SMS"};
        // The blacklist knows one more virus, which the cloud does not describe, and the risks.
        TestCloud.blacklist(PKG, "MALICIOUS", "{\"Black.Only\":{\"en\":\"Listed as malware\"}}",
                "{\"PRIVACY\":{},\"adware\":{\"en\":\"Shows ads everywhere\"}}");

        VirusDetailActivity activity = open(appEntry(RiskGrade.MALICIOUS, "Black.Only",
                "Trojan.Cloud"), 1);

        assertEquals("Evil Tool", text(activity, R.id.virus_detail_app_name));
        assertTrue(((android.widget.ImageView) activity.findViewById(R.id.virus_detail_app_icon))
                .getDrawable() != null);
        TextView level = activity.findViewById(R.id.virus_detail_app_security_level);
        assertEquals("Malware", level.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.antivirus_suggestion_malicious),
                level.getCurrentTextColor());
        List<String> rows = rows(activity);
        // The blacklisted virus comes first with its English text, then the cloud-known virus.
        assertEquals(Arrays.asList("Threats", "Black.Only: Listed as malware"), rows.subList(0, 2));
        assertEquals("Trojan.Cloud: Trojan.Cloud description", rows.get(2));
        // The entry's own PAYMENT risk is not listed. The risk rows come from the blacklist:
        // PRIVACY has an empty object and shows the built-in text, while adware shows the text
        // given for it.
        assertEquals(Arrays.asList("Risks", ": Privacy theft", ": Shows ads everywhere",
                "Sensitive permissions", "Send SMS: " + activity.getString(
                        R.string.permission_send_sms_desc)), rows.subList(3, rows.size()));
        assertEquals("Uninstall", text(activity, R.id.virus_detail_bottom_action_btn));
        // Malware offers no Ignore menu.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNull(toolbar.getMenu().findItem(R.id.virus_detail_menu_ignore));
    }

    @Test
    public void uninstallClosesWithResultOneOnceThePackageIsGone() throws Exception {
        cloud.knows(apk, TestCloud.MALWARE, "Trojan.Cloud");
        cloud.install(apk, PKG, "Evil Tool");
        VirusDetailActivity activity = open(appEntry(RiskGrade.MALICIOUS, "Trojan.Cloud"), 1);

        activity.findViewById(R.id.virus_detail_bottom_action_btn).performClick();
        // Clicking Uninstall starts the system uninstall screen for the package. Either of the two
        // delete actions is accepted.
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("package:" + PKG), uninstall.getData());
        assertTrue(uninstall.getAction(), Intent.ACTION_DELETE.equals(uninstall.getAction())
                || Intent.ACTION_UNINSTALL_PACKAGE.equals(uninstall.getAction()));
        // Pausing stands in for the uninstall screen covering the activity. Pausing alone must not
        // close it.
        controller.pause();
        assertFalse(activity.isFinishing());

        // The user confirms; the system removes the package and tells the apps.
        Context app = RuntimeEnvironment.getApplication();
        // The package is removed before the broadcast, so the activity sees the package gone when
        // it handles PACKAGE_REMOVED.
        shadowOf(app.getPackageManager()).deletePackage(PKG);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PKG)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Resuming after the finish must not change the outcome: the activity keeps result code 1
        // and the echoed position 3.
        controller.resume();

        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("delete_position", -1));
    }

    @Test
    public void ignoreMenuTrustsAHighRiskAppAndClosesWithResultTwo() throws Exception {
        cloud.knows(apk, TestCloud.HIGH_RISK, "Risk.Cloud");
        cloud.install(apk, PKG, "Evil Tool");
        // A high-risk entry uses the risk colour. Unlike malware, it gets an Ignore menu item.
        VirusDetailActivity activity = open(appEntry(RiskGrade.HIGH_RISK, "Risk.Cloud"), 1);
        assertEquals(ContextCompat.getColor(activity, R.color.antivirus_suggestion_risk),
                ((TextView) activity.findViewById(R.id.virus_detail_app_security_level))
                        .getCurrentTextColor());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the menu holds the item and handles it.
        // Ignoring first asks for confirmation, so the activity is still open until confirm().
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.virus_detail_menu_ignore, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        confirm();

        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("delete_position", -1));
        List<String> trusted = new ArrayList<>();
        // After confirming, exactly one trusted app is stored, holding the label from the package
        // manager and the package name.
        for (TrustedApp app : ScanResultDatabase.getInstance(activity).getTrustedApps()) {
            trusted.add(app.getAppName() + "/" + app.getPackageName());
        }
        assertEquals(Arrays.asList("Evil Tool/" + PKG), trusted);
    }

    @Test
    public void fileEntryIsDeletedAfterConfirmation() throws Exception {
        cloud.knows(apk, TestCloud.MALWARE, "Trojan.Cloud");
        // The stored result has type 0 and no threats. Only its grade is set, to MALICIOUS.
        FileScanResult stored = new FileScanResult(apk.getPath(), 0, null);
        stored.riskGrade = RiskGrade.MALICIOUS;
        Context app = RuntimeEnvironment.getApplication();
        // The row is saved under PKG with type 2, so after deletion getScanResult(PKG) can show
        // the row was removed.
        assertTrue(ScanResultDatabase.getInstance(app).saveScanResult(PKG, 2, stored, null));
        ScanResultEntry entry = appEntry(RiskGrade.MALICIOUS, "Trojan.Cloud");
        // Type 2 makes the entry a file rather than an app. The header then shows the APK's file
        // name, and the button reads Delete, even though fromType is 1.
        entry.setType(2);

        VirusDetailActivity activity = open(entry, 1);
        assertEquals("Evil Tool.apk", text(activity, R.id.virus_detail_app_name));
        assertEquals("Delete", text(activity, R.id.virus_detail_bottom_action_btn));

        activity.findViewById(R.id.virus_detail_bottom_action_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click only opens a confirmation dialog, so the file still exists until confirm()
        // runs.
        assertTrue(apk.exists());
        confirm();

        assertFalse(apk.exists());
        assertNull(ScanResultDatabase.getInstance(app).getScanResult(PKG));
        assertTrue(activity.isFinishing());
    }
}
