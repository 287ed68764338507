/*
 * Tests CloudScanEngine against TestCloud's server, or against a hand-made HttpServer that stalls,
 * through a callback that records onStart, onProgress and onFinish as strings. The scan helper
 * idles the main looper so that callbacks posted there run, then returns the last event, normally
 * the finish line with its state and error code. tearDown restores the static CACHE_TIMEOUT, which
 * one test makes negative, and stops the cloud.
 */
package com.baidu.security.scansdk.cloudscan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.baidu.security.scansdk.SDKDetail;
import com.baidu.security.scansdk.common.CommonConst;
import com.baidu.security.scansdk.model.AppInfo;
import com.baidu.security.scansdk.model.ThreatDes;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.testing.TestCloud;

@RunWith(RobolectricTestRunner.class)
public class CloudScanEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private TestCloud cloud;
    private CloudScanEngine engine;
    private final List<String> events = new ArrayList<>();
    /**
     * Replaced by each onFinish, so result() reads the latest scan only.
     */
    private List<AppInfo> results;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Created before the engine so its clearing of the SDK cache happens first.
        cloud = new TestCloud(tmp.getRoot());
        SDKDetail.sdkInit(context);
        engine = new CloudScanEngine(context, new CloudScanCallback() {
            public int onStart(int total) {
                events.add("start " + total);
                return 0;
            }

            public int onProgress(int current, int total) {
                events.add("progress " + current + " " + total);
                return 0;
            }

            public int onFinish(int state, List<AppInfo> result, int errorCode) {
                events.add("finish " + state + " " + errorCode);
                results = result;
                return 0;
            }
        });
    }

    @After
    public void tearDown() {
        cloud.stop();
        // CACHE_TIMEOUT is static, so it is reset to 24 * 60 * 60 * 1000 = 86,400,000 ms for later
        // tests.
        CommonConst.CACHE_TIMEOUT = 24 * 60 * 60 * 1000L;
    }

    private String scan(boolean cache, File... apks) {
        // Clearing first makes the returned entry belong to this scan alone; get throws if no
        // callback was posted.
        events.clear();
        List<String> paths = new ArrayList<>();
        for (File apk : apks) {
            paths.add(apk.getPath());
        }
        engine.scan(paths, cache);
        shadowOf(Looper.getMainLooper()).idle();
        return events.get(events.size() - 1);
    }

    /**
     * Matches by APK path and returns null for an APK the results do not include.
     */
    private AppInfo result(File apk) {
        for (AppInfo app : results) {
            if (app.apkPath.equals(apk.getPath())) {
                return app;
            }
        }
        return null;
    }

    @Test
    public void scanReportsEachAppsLevelAndThreatsFromTheCloud() throws Exception {
        File bad = cloud.makeApk("com.example.bad", "Bad");
        File risky = cloud.makeApk("com.example.risky", "Risky");
        File plain = cloud.makeApk("com.example.plain", "Plain");
        cloud.knows(bad, TestCloud.MALWARE, "Trojan.A", "Spy.B");
        cloud.knows(risky, TestCloud.HIGH_RISK, "Adware.C");
        cloud.start();

        scan(true, bad, risky, plain);

        // This is the expected callback sequence for a successful scan of three APKs.
        assertEquals(asList("start 3", "progress 0 2", "finish 254 0"), events);
        AppInfo app = result(bad);
        assertEquals(4, app.appLevel);
        assertEquals("com.example.bad", app.appPackName);
        assertEquals(asList("Trojan.A", "Spy.B"), app.malwareNames);
        // Index 1 is Spy.B because the threats follow the order of the names given to knows.
        ThreatDes threat = app.malwareList.get(1);
        assertEquals(asList("Spy.B", "Spy.B description", "Malicious"),
                asList(threat.name, threat.description, threat.rating));
        assertEquals(asList("Privacy", "Payment"), threat.risk);
        assertEquals(asList("SMS"), threat.privacy);
        assertEquals(3, result(risky).appLevel);
        assertEquals("HighRisk", result(risky).malwareList.get(0).rating);
        // PLAIN has no cloud line, yet it is expected back with level 1 and no threats.
        assertEquals(1, result(plain).appLevel);
        assertEquals(0, result(plain).malwareList.size());
    }

    @Test
    public void threatInfoComesFromTheCloudThenFromTheCache() throws Exception {
        cloud.knows(cloud.makeApk("com.example.bad", "Bad"), TestCloud.LOW_RISK, "Pua.D");
        cloud.start();

        // The duplicate name and the unknown one are expected to yield a single threat.
        List<ThreatDes> threats = engine.getThreatInfo(asList("Pua.D", "Unknown.E", "Pua.D"));
        assertEquals(1, threats.size());
        assertEquals(asList("Pua.D description", "LowRisk", "[Rogue]"),
                asList(threats.get(0).description, threats.get(0).rating, threats.get(0).risk.toString()));

        // With the server stopped, the description must come from the cache the previous call
        // filled.
        cloud.stop();
        assertEquals("Pua.D description", engine.getThreatInfo(asList("Pua.D")).get(0).description);
        // With false as the second argument, the lookup needs the stopped server and is expected
        // to return null.
        assertNull(engine.getThreatInfo(asList("Pua.D"), false));
    }

    @Test
    public void cachedAnswersComeBackWithoutTheServerUntilTheyExpire() throws Exception {
        File bad = cloud.makeApk("com.example.bad", "Bad");
        File plain = cloud.makeApk("com.example.plain", "Plain");
        cloud.knows(bad, TestCloud.MALWARE, "Trojan.A");
        cloud.start();
        scan(true, bad, plain);
        cloud.stop();

        // BAD's earlier answer is served from the cache with the server down.
        assertEquals("finish 254 0", scan(true, bad));
        assertEquals(4, result(bad).appLevel);
        assertEquals("Trojan.A description", result(bad).malwareList.get(0).description);
        // an app the cloud did not know is asked again, as is any app without the cache
        assertEquals("finish 255 1004", scan(true, plain));
        assertEquals("finish 255 1004", scan(false, bad));
        // A negative timeout makes every cached answer already expired, so the scan needs the
        // stopped server and fails with 1004.
        CommonConst.CACHE_TIMEOUT = -1000;
        assertEquals("finish 255 1004", scan(true, bad));
    }

    @Test
    public void errorCodesReachTheCallback() throws Exception {
        File apk = cloud.makeApk("com.example.bad", "Bad");
        // With no server running the scan ends with 1004; an empty path list ends with 1000.
        assertEquals("finish 255 1004", scan(true, apk));
        assertEquals("finish 255 1000", scan(true));

        // Once the local_config preferences are cleared, the scan is expected to end with 1008.
        context.getSharedPreferences("local_config", Context.MODE_MULTI_PROCESS).edit().clear().commit();
        assertEquals("finish 255 1008", scan(true, apk));
    }

    @Test
    public void cancelScanDuringTheRequestEndsWith1007() throws Exception {
        cancelScanWhile(false);
    }

    /** A cancel while the answer is read is a cancel too, and leaves no flag for the next scan. */
    @Test
    public void cancelScanDuringTheAnswerEndsWith1007() throws Exception {
        cancelScanWhile(true);
        assertFalse(CommonConst.CANCEL);
    }

    /**
     * Binds its own server on the configured port instead of TestCloud's. It signals asked when a
     * request arrives, then either holds the request without answering or streams one byte every
     * 20 ms, until release.
     */
    private void cancelScanWhile(boolean answering) throws Exception {
        Properties cfg = new Properties();
        try (InputStream in = context.getAssets().open("av_network.cfg")) {
            cfg.load(in);
        }
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                URI.create(cfg.getProperty("domain_all")).getPort()), 0);
        server.createContext("/", exchange -> {
            asked.countDown();
            try {
                if (answering) {
                    // The answer comes a byte at a time and never ends.
                    exchange.sendResponseHeaders(200, 0);
                    // The loop ends only when release is counted down, so the response never
                    // completes during the scan.
                    while (!release.await(20, TimeUnit.MILLISECONDS)) {
                        exchange.getResponseBody().write('x');
                        exchange.getResponseBody().flush();
                    }
                }
                release.await();
            } catch (Exception e) {
                // the client is gone
            }
            exchange.close();
        });
        server.start();
        File apk = cloud.makeApk("com.example.bad", "Bad");
        // engine.scan blocks, so it runs on its own thread while this thread cancels it.
        Thread scan = new Thread(() -> engine.scan(asList(apk.getPath())));
        try {
            scan.start();
            // Waits up to 60 s for the request to reach the server; the result is not checked.
            asked.await(60, TimeUnit.SECONDS);
            // In the answering case, polls the scan thread's stack until a readAll frame appears,
            // so the cancel lands while the answer is being read.
            while (answering && !Arrays.toString(scan.getStackTrace()).contains("readAll")) {
                Thread.sleep(10);
            }
            engine.cancelScan();
            // Joining checks that the cancel ends the blocked scan.
            scan.join();
        } finally {
            // Runs even if an assertion fails, so the handler thread exits and the port is freed
            // for the next test.
            release.countDown();
            server.stop(0);
        }
        // Runs the callbacks the cancelled scan posted to the main looper before the events are
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("start 1", "progress 0 0", "finish 255 1007"), events);
    }
}
