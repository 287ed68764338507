/*
 * Runs ScanManager end to end under Robolectric against a TestCloud with three installed apps: one
 * the cloud grades malware, one high risk and one it does not know. A log file on external storage
 * and a clipboard entry provide further findings. Each test starts a scan with a Recorder as the
 * ScanReporter and pumps the main looper until onResultsReady arrives. It then checks the
 * categorized results (key 1 holds threats, key 2 the other findings), the onVirusAdded calls and
 * the rows ScanResultDatabase kept. The cloud starts in setUp and stops in tearDown, which frees
 * its port for the next test.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.util.SparseArrayCompat;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.Md5Utils;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.WhiteListDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.AppModel;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.VirusModel;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.whitelist.ScanWhitelist;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.testing.TestCloud;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.Risk;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.RiskGrade;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanManagerTest {
    /**
     * Each package name is used for its APK's manifest and install and as the key for
     * ScanResultDatabase lookups. setUp grades BAD as malware and RISKY as high risk, and gives
     * the cloud no line for PLAIN.
     */
    private static final String BAD = "com.example.bad";
    private static final String RISKY = "com.example.risky";
    private static final String PLAIN = "com.example.plain";

    /**
     * Gives each test a fresh work directory for TestCloud's APKs and signature data file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestCloud cloud;
    /**
     * Kept because the whitelist test needs this APK's md5 for its white_list row.
     */
    private File riskyApk;

    /** Records the reporter's calls. */
    static class Recorder implements ScanReporter {
        /**
         * Collects each onVirusAdded model in call order; the tests check only its size.
         */
        final List<VirusModel> added = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();
        /**
         * Stays null until onResultsReady, so pumpUntil uses it as the done flag. resultsCalls
         * lets the cancel test show that results come exactly once.
         */
        SparseArrayCompat<ArrayList<VirusModel>> results;
        int resultsCalls;

        /**
         * Left empty because no test asserts on these callbacks.
         */
        public void onScanStarted() {
        }

        public void onVirusAdded(VirusModel result) {
            added.add(result);
        }

        public void onBatchAdded(List<VirusModel> otherResults) {
        }

        public void onOtherCount(int otherCount) {
        }

        public void onResultsReady(SparseArrayCompat<ArrayList<VirusModel>> categorized) {
            results = categorized;
            resultsCalls++;
        }

        public void onProgress(int p) {
            progress.add(p);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The TestCloud constructor clears the SDK cache and the app's singletons, so it must come
        // before any database or whitelist use in this test.
        cloud = new TestCloud(tmp.newFolder());
        File bad = cloud.makeApk(BAD, "Bad");
        riskyApk = cloud.makeApk(RISKY, "Risky");
        File plain = cloud.makeApk(PLAIN, "Plain");
        // Only BAD and RISKY get signature lines; PLAIN stays unknown to the cloud, so nothing
        // should be stored for it.
        cloud.knows(bad, TestCloud.MALWARE, "Trojan.Spy");
        cloud.knows(riskyApk, TestCloud.HIGH_RISK, "Adware.Pop");
        // Registers the APKs with the package manager so the scan finds them as installed apps.
        cloud.install(bad, BAD, "Bad");
        cloud.install(riskyApk, RISKY, "Risky");
        cloud.install(plain, PLAIN, "Plain");
        cloud.start();

        // Without a mounted state, external storage is not usable and the log finding would not
        // appear.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "app/logs");
        // mkdirs returns false if the directory cannot be made or already exists, so the test
        // stops here rather than scanning without the log.
        assertTrue(dir.mkdirs());
        try (FileWriter w = new FileWriter(new File(dir, "trace.log"))) {
            // The test expects the scan to report this log file as a type 5 finding.
            w.write("user=alice password=secret");
        }
        ClipboardManager clipboard = (ClipboardManager) AntivirusApp.getInstance()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The test expects the scan to report this clipboard text as a type 4 finding.
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "4111 1111 1111 1111"));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** Runs the main looper, while the scan's threads work, until the results are ready. */
    private static void pumpUntil(Recorder r) throws InterruptedException {
        // Each round runs 100 ms of posted main-looper work, then sleeps 10 ms of real time so the
        // scan's background threads can progress. With 2000 rounds that is at least 20 s of real
        // time before giving up.
        for (int i = 0; i < 2000 && r.results == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Fails the test when the scan never delivered its results within the rounds above.
        assertNotNull("no results", r.results);
    }

    private static Recorder scan() throws InterruptedException {
        Recorder r = new Recorder();
        // Starts with true, as every test in this class does, and returns only once the results
        // are in.
        new ScanManager(r).start(true);
        pumpUntil(r);
        return r;
    }

    private static List<Integer> types(List<VirusModel> models) {
        List<Integer> types = new ArrayList<>();
        for (VirusModel m : models) {
            types.add(m.getType());
        }
        // Sorting makes the comparison ignore report order; for example, types reported as 7, 4,
        // 6, 5 become [4, 5, 6, 7].
        java.util.Collections.sort(types);
        return types;
    }

    private static String pkg(VirusModel m) {
        // The cast throws for findings that are not AppModel, such as the clipboard one, so
        // callers apply it only to app entries.
        return ((AppModel) m).getScanResult().getPackageName();
    }

    @Test
    public void fullScanReportsEachFindingAndStoresTheApps() throws Exception {
        Recorder r = scan();

        // Five findings are expected: BAD, the clipboard, the log, RISKY and real-time protection.
        assertEquals(5, r.added.size());
        // Progress is expected to be reported once, as 100.
        assertEquals(Arrays.asList(100), r.progress);
        assertEquals(1, r.results.get(1).size());
        assertEquals(BAD, pkg(r.results.get(1).get(0)));
        // The lone threat is expected to be preselected.
        assertTrue(r.results.get(1).get(0).isSelected());
        // clipboard 4, log 5, the high-risk app 6, real-time protection 7
        assertEquals(Arrays.asList(4, 5, 6, 7), types(r.results.get(2)));
        for (VirusModel m : r.results.get(2)) {
            // Only the type 6 entry is an app, so only it is passed to pkg.
            if (m.getType() == 6) {
                assertEquals(RISKY, pkg(m));
            }
        }

        ScanResultDatabase db = ScanResultDatabase.getInstance(AntivirusApp.getInstance());
        ScanResultEntry stored = db.getScanResult(BAD);
        assertEquals(RiskGrade.MALICIOUS, stored.getRiskGrade());
        assertEquals(Arrays.asList("Trojan.Spy"), stored.getVirusNames());
        assertEquals(RiskGrade.HIGH_RISK, db.getScanResult(RISKY).getRiskGrade());
        // PLAIN had no cloud line, so no row is expected for it.
        assertNull(db.getScanResult(PLAIN));
    }

    @Test
    public void trustedAppsWhitelistedApksAndIgnoredTypesAreNotReported() throws Exception {
        Context app = AntivirusApp.getInstance();
        // Marking BAD as trusted should keep it out of the threats list.
        ScanResultDatabase.getInstance(app).saveTrustedApp("Bad", BAD, RiskGrade.MALICIOUS);
        ContentValues row = new ContentValues();
        row.put("pkg", RISKY);
        // The row ties RISKY to its APK file's md5, which should exempt it from reporting and
        // storage.
        row.put("signmd5", Md5Utils.getFileMd5(riskyApk.getPath()));
        WhiteListDatabase.getInstance().getWritableDatabase().insert("white_list", null, row);
        // These whitelist type names should suppress the clipboard, log and real-time findings.
        for (String type : new String[]{"virus_clipboard", "virus_log", "real_time"}) {
            ScanWhitelist.getInstance().addEntry(type);
        }

        Recorder r = scan();

        assertEquals(0, r.added.size());
        assertEquals(0, r.results.get(1).size());
        assertEquals(0, r.results.get(2).size());
        // A whitelisted APK is expected to leave no stored result at all.
        assertNull(ScanResultDatabase.getInstance(app).getScanResult(RISKY));
    }

    @Test
    public void blacklistRowOverridesTheCloudGrade() throws Exception {
        // The cloud still grades RISKY as high risk; this blacklist row grades it MALICIOUS, with
        // its own virus name and risk given as JSON.
        TestCloud.blacklist(RISKY, "MALICIOUS", "{\"Black.Fraud\": {\"en\": \"Steals payments\"}}",
                "{\"PAYMENT\": 1}");

        Recorder r = scan();

        List<String> threats = new ArrayList<>();
        for (VirusModel m : r.results.get(1)) {
            threats.add(pkg(m));
        }
        // Sorted because the order of threats is not fixed.
        java.util.Collections.sort(threats);
        assertEquals(Arrays.asList(BAD, RISKY), threats);
        ScanResultEntry stored = ScanResultDatabase.getInstance(AntivirusApp.getInstance())
                .getScanResult(RISKY);
        assertEquals(RiskGrade.MALICIOUS, stored.getRiskGrade());
        assertEquals(Arrays.asList("Black.Fraud"), stored.getVirusNames());
        // The risk named in the blacklist JSON is expected to come back as Risk.PAYMENT.
        assertEquals(Arrays.asList(Risk.PAYMENT), stored.getRisks());
    }

    /** Models of one type compare equal both ways, as the clean list's sort requires. */
    @Test
    public void modelsOfOneTypeCompareEqual() {
        ModelComparator comparator = new ModelComparator();
        assertEquals(0, comparator.compare(new AppModel(), new AppModel()));
    }

    /** A cancel reports at once what was found so far; the scan's later findings go nowhere. */
    @Test
    public void cancelReportsOnceAndSkipsTheCloudScan() throws Exception {
        Recorder r = new Recorder();
        ScanManager manager = new ScanManager(r);
        // The cancel comes before any looper pumping, so the result count checked next shows that
        // cancel reports the results synchronously.
        manager.start(true);
        manager.cancel();

        assertEquals(1, r.resultsCalls);
        assertEquals(0, r.results.get(1).size());
        // These 50 rounds give late work about 5 s of looper time and 0.5 s of real time to
        // arrive. None is expected: no second result call, no findings and no stored row for BAD.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(1, r.resultsCalls);
        assertEquals(0, r.added.size());
        assertNull(ScanResultDatabase.getInstance(AntivirusApp.getInstance()).getScanResult(BAD));
    }
}
