/*
 * Tests ScanResultFragment on its own inside MainActivity. The scan screen is removed before a
 * scan starts, and the fragment is added with grouped arguments. The tests cover row order and
 * header colour, cleaning checked rows with one uninstall at a time, unchecked rows, the row
 * dialogs, results returned from the detail screen, and arguments that pass through a Parcel.
 * Clean jobs run off the main thread, so the tests alternate looper idling with real sleeps. They
 * pause and resume the activity to release a job that waits for the user's return.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.MainActivity;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.virusdetail.VirusDetailActivity;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.TrustedApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.*;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.whitelist.ScanWhitelist;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.ProtectionStatus;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.RiskGrade;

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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScanResultFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can pause and resume the activity; the pending clean job waits for that
     * resume.
     */
    private ActivityController<MainActivity> controller;
    private ClipboardManager clipboard;
    private File logFile;
    /**
     * Every fragment attached after show is recorded in order; the last entry shows which screen
     * followed the list.
     */
    private final ArrayList<Fragment> attached = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // A known text lets tests tell whether cleaning the clipboard row emptied it.
        clipboard.setText("secret");
        // A real file that log rows point at; its deletion shows that the log clean ran.
        logFile = tmp.newFile("app.log");
    }

    @Test
    public void listsMalwareFirstUnderRedHeaderAndOrangeWithout() {
        AppModel bad = app("com.bad", RiskGrade.MALICIOUS);
        AppModel risky = app("com.risky", RiskGrade.HIGH_RISK);
        ScanResultFragment f = show(list(bad), list(risky, log()));
        // Malware rows come before risk rows even though the arguments list the risks first.
        assertEquals(3, f.adapter.getItemCount());
        assertSame(bad, f.adapter.getItem(0));
        assertSame(risky, f.adapter.getItem(1));
        assertEquals("com.bad", rowText(f, 0, R.id.result_item_title));
        // With any malware row the header takes this colour; a risks-only list gets the other
        // colour checked below.
        assertEquals(0xFFED5564, f.springTransitionView.getBackgroundColor());

        // A null malware list makes show write size 1, so only the risks group is read.
        f = show(null, list(risky));
        assertEquals(0xFFFF9A39, f.springTransitionView.getBackgroundColor());
    }

    @Test
    public void cleanRunsCheckedJobsThenShowsResultPage() throws Exception {
        AppModel kept = app("com.b", RiskGrade.MALICIOUS);
        // com.a is never installed in the shadow package manager, so after its uninstall screen it
        // counts as removed.
        ScanResultFragment f = show(list(app("com.a", RiskGrade.MALICIOUS), kept),
                list(log(), clip(true), protect()));
        // The user backs out of com.b's uninstall screen: it is still installed on return.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.b";
        shadowOf(app.getPackageManager()).installPackage(installed);
        f.getView().findViewById(R.id.cleanButton).performClick();

        // One uninstall at a time: the second starts only after the user is back.
        String first = awaitUninstall().getData().getSchemeSpecificPart();
        // No second uninstall screen starts while the first is still open.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Pause then resume stands for the user coming back, which releases the waiting job.
        controller.pause().resume();
        String second = awaitUninstall().getData().getSchemeSpecificPart();
        // Sorted because the order of the two uninstalls is not what is being checked.
        assertEquals(Arrays.asList("com.a", "com.b"), sorted(first, second));
        controller.pause().resume();

        // Polls until only one row is left, with at most 1000 rounds; each round advances the
        // looper and also lets real time pass for the worker threads.
        for (int i = 0; i < 1000 && f.adapter.getItemCount() > 1; i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertFalse(logFile.exists());
        assertEquals("", clipboard.getText().toString());
        assertTrue(ProtectionStatus.isActivated(app));
        // Only the row of the app still installed stays, checked.
        assertEquals(1, f.adapter.getItemCount());
        assertSame(kept, f.adapter.getItem(0));
        assertTrue(kept.isSelected());

        // Clean again, and this time the user uninstalls it.
        f.getView().findViewById(R.id.cleanButton).performClick();
        awaitUninstall();
        // Deleting the package before resume means the app is gone when the job checks, so the
        // last row goes and the result page follows.
        shadowOf(app.getPackageManager()).deletePackage("com.b");
        controller.pause().resume();
        awaitResultPage(f);
    }

    @Test
    public void uncheckedRowIsNeitherCleanedNorRemoved() throws Exception {
        ScanResultFragment f = show(null, list(clip(true), protect()));
        // The clip row starts checked, so this click unchecks it and the clean touches only the
        // protect row.
        f.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.result_item_check).performClick();
        f.getView().findViewById(R.id.cleanButton).performClick();
        for (int i = 0; i < 1000 && f.adapter.getItemCount() > 1; i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertEquals(1, f.adapter.getItemCount());
        assertTrue(ProtectionStatus.isActivated(app));
        assertEquals("secret", clipboard.getText().toString());
        // One row is left, so the list stays and the result page never replaces it.
        assertTrue(f.isAdded());
    }

    @Test
    public void rowDialogsCleanCancelAndIgnore() throws Exception {
        // The clip row starts unchecked; cleaning it from its dialog does not depend on the check
        // box.
        ClipModel clip = clip(false);
        ScanResultFragment f = show(null, list(log(), clip, protect()));

        // Row 1 is the clip row; the negative button closes its dialog and leaves all three rows.
        dialogButton(f, 1, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, f.adapter.getItemCount());

        // Row 2 is the protect row, whose dialog offers the ignore action.
        tap(f, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.antivirus_white_list_ignore).performClick();
        // 500 ms of looper time lets the whitelist and database writes finish.
        idle(500);
        // Ignoring the protect row is expected to store the key real_time both in ScanWhitelist
        // and as a trusted app.
        assertTrue(ScanWhitelist.getInstance().isIgnored("real_time"));
        boolean trusted = false;
        for (TrustedApp t : ScanResultDatabase.getInstance(app).getTrustedApps()) {
            trusted |= "real_time".equals(t.getPackageName());
        }
        assertTrue(trusted);
        assertEquals(2, f.adapter.getItemCount());

        // Row 0 is now the log row; its file is deleted off the main thread, so the loop below
        // waits up to 2 s of real time.
        dialogButton(f, 0, DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 200 && logFile.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(logFile.exists());
        // With the log row gone, the clip row moves up to position 0.
        assertSame(clip, f.adapter.getItem(0));

        dialogButton(f, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals("", clipboard.getText().toString());
        // Cleaning the last row replaces the list with the result page.
        awaitResultPage(f);
    }

    @Test
    public void detailResultOneOrTwoRemovesThatRow() throws Exception {
        AppModel risky = app("com.risky", RiskGrade.HIGH_RISK);
        ScanResultFragment f = show(list(app("com.bad", RiskGrade.MALICIOUS)), list(risky));

        // Result code 1 removes the row at delete_position, and with no malware left the header
        // turns to the risks-only colour.
        detailReturns(f, 0, 1);
        assertSame(risky, f.adapter.getItem(0));
        assertEquals(1, f.adapter.getItemCount());
        assertEquals(0xFFFF9A39, f.springTransitionView.getBackgroundColor());

        // Result code 2 also removes the row; the list is now empty, so the result page follows.
        detailReturns(f, 0, 2);
        awaitResultPage(f);
    }

    /** Each row keeps its kind and content when the list's arguments go through a Parcel. */
    @Test
    public void rowsComeBackWholeFromAParcel() {
        // The true flag sends the arguments through a Parcel before the fragment reads them.
        ScanResultFragment f = show(list(app("com.bad", RiskGrade.MALICIOUS)), list(log()), true);
        assertEquals("com.bad", ((AppModel) f.adapter.getItem(0)).getScanResult().getPackageName());
        assertEquals(app.getString(R.string.antivirus_app_has_log), rowText(f, 1, R.id.result_item_title));
        // The log row's file list survives the round trip unchanged.
        assertEquals(list(logFile.getPath()), ((LogModel) f.adapter.getItem(1)).getLogs());
    }

    private ScanResultFragment show(ArrayList<VirusModel> malware, ArrayList<VirusModel> risks) {
        return show(malware, risks, false);
    }

    /**
     * Builds the activity only to create so that its scan screen can be removed before onStart
     * could begin a scan, then brings it to visible and adds the fragment.
     */
    private ScanResultFragment show(ArrayList<VirusModel> malware, ArrayList<VirusModel> risks, boolean parcelled) {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        FragmentManager fm = controller.get().getFragmentManager();
        // The scan screen goes before it starts a scan; the list comes once the activity shows.
        fm.executePendingTransactions();
        // commitNow removes the scan fragment at once, before the start call below.
        fm.beginTransaction().remove(fm.findFragmentById(R.id.content)).commitNow();
        controller.start().postCreate(null).resume().visible();
        // Arguments as VirusScanFragment.showResults builds them, here with the risks first.
        Bundle args = new Bundle();
        // size is the number of numbered groups to read; with no malware only key0/value0 counts,
        // although the second pair is still written.
        args.putInt("size", malware == null ? 1 : 2);
        // key0 carries 2 for the risks group and key1 carries 1 for the malware group; the
        // fragment is expected to order rows by these values rather than by position.
        args.putInt("key0", 2);
        args.putParcelableArrayList("value0", risks);
        args.putInt("key1", 1);
        args.putParcelableArrayList("value1", malware);
        if (parcelled) {
            Parcel parcel = Parcel.obtain();
            args.writeToParcel(parcel, 0);
            // The Parcel is rewound to 0 so the read starts where the write began.
            parcel.setDataPosition(0);
            args = Bundle.CREATOR.createFromParcel(parcel);
            // The Bundle read back needs the class loader of the row classes to rebuild VirusModel
            // subclasses.
            args.setClassLoader(VirusModel.class.getClassLoader());
        }
        ScanResultFragment f = new ScanResultFragment();
        f.setArguments(args);
        // Registered before the fragment is added, so this fragment's own attach is recorded too;
        // false leaves child fragments out.
        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment fragment, Context context) {
                attached.add(fragment);
            }
        }, false);
        fm.beginTransaction().add(R.id.content, f).commitAllowingStateLoss();
        fm.executePendingTransactions();
        // One second of looper time lets the list's entrance finish before the test interacts with
        // it.
        idle(1000);
        return f;
    }

    private void detailReturns(ScanResultFragment f, int position, int result) {
        tap(f, position);
        // The detail screen is started for a result; Robolectric records it instead of launching
        // it.
        Intent detail = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(VirusDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Feeds the result code back together with the row position to delete, as the detail
        // screen would return it.
        shadowOf(controller.get()).receiveResult(detail, result, new Intent().putExtra("delete_position", position));
        idle(10);
    }

    private void dialogButton(ScanResultFragment f, int position, int which) {
        tap(f, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(10);
    }

    private void tap(ScanResultFragment f, int position) {
        f.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        // 100 ms of looper time lets the dialog or activity start that the click posted take
        // place.
        idle(100);
    }

    private static String rowText(ScanResultFragment f, int position, int id) {
        // Only laid-out rows have a view holder; an off-screen position gives null and the call
        // throws.
        android.widget.TextView v = f.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
        return v.getText().toString();
    }

    /** The next uninstall screen started, once the clean job waits for the user's return. */
    private Intent awaitUninstall() throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null; i++) {
            intent = shadowOf(app).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        for (int i = 0; i < 500; i++) {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement s : e.getValue()) {
                    // Only the WAITING state counts; a thread in a timed wait does not match.
                    if (e.getKey().getState() == Thread.State.WAITING && s.getClassName().endsWith("ResumeWaitTask")) {
                        return intent;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the clean job does not wait");
    }

    /** The list gives way to the result page. */
    private void awaitResultPage(ScanResultFragment f) throws InterruptedException {
        // Polls until the fragment is detached, with at most 1000 rounds of looper time and real
        // sleep.
        for (int i = 0; i < 1000 && f.isAdded(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertFalse(f.isAdded());
        // The last fragment attached must be the result page, which shows that the list was
        // replaced by it and not merely removed.
        assertTrue(attached.get(attached.size() - 1) instanceof ResultPageFragment);
    }

    private static void idle(long ms) {
        // Advances only the main looper's clock; worker threads need the real sleeps that callers
        // add.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static AppModel app(String pkg, RiskGrade grade) {
        ScanResultEntry entry = new ScanResultEntry();
        entry.setPackageName(pkg);
        entry.setRiskGrade(grade);
        // VirusModel.fromScanResult turns the entry into the app row type that the list shows.
        return VirusModel.fromScanResult(entry);
    }

    private LogModel log() {
        LogModel m = new LogModel();
        m.setLogs(list(logFile.getPath()));
        // Log rows start checked, so a clean includes them.
        m.setSelected(true);
        return m;
    }

    private static ClipModel clip(boolean selected) {
        ClipModel m = new ClipModel();
        m.setSelected(selected);
        return m;
    }

    private static ProtectModel protect() {
        ProtectModel m = new ProtectModel();
        m.setSelected(true);
        return m;
    }

    @SafeVarargs
    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Gives the strings in natural order, so a comparison does not depend on the order they
     * arrived in.
     */
    private static ArrayList<String> sorted(String... s) {
        ArrayList<String> l = list(s);
        Collections.sort(l);
        return l;
    }
}
