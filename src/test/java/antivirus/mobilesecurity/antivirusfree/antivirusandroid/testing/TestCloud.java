/*
 * Builds APKs with aapt, records the server's answers in a tab-separated data file, registers the
 * APKs with Robolectric's package manager, and runs CloudServer on the configured port. Construct
 * it first, since that resets the caches and singletons; then call makeApk, knows and install;
 * then start; and stop at teardown. Because the server reads the data file on each request, knows
 * may also be called after start.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.testing;

import android.app.Application;
import android.database.sqlite.SQLiteOpenHelper;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.baidu.security.scansdk.cloudscan.CloudScanEngine;
import com.baidu.security.scansdk.common.CommonConst;
import com.dianxinos.library.crypto.MD5Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.net.BindException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.BlackListDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.WhiteListDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.prefs.AntivirusPrefs;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.whitelist.ScanWhitelist;
import cloudserver.CloudServer;

/**
 * Test fixture: real APKs, installed apps, and the stub cloud server (stubs/java/cloudserver) on the port
 * that av_network.cfg names, with the app's secret. Each name given to knows() is described as
 * "&lt;name&gt; description", rated by the level (Malicious, HighRisk, LowRisk), with the risks
 * Privacy+Payment (malware), Expense (high risk) or Rogue (low risk) and, for malware, the privacy SMS.
 * A new TestCloud also clears the scan SDK's answer cache and drops the app's singletons, which outlive
 * a test's Application.
 */
public class TestCloud {
    /**
     * These are the numeric levels written to the data file; the engine tests read them back as
     * appLevel 4 and 3.
     */
    public static final int MALWARE = 4;
    public static final int HIGH_RISK = 3;
    public static final int LOW_RISK = 2;

    private final File workDir;
    private final File dataFile;
    /**
     * Stays null until start manages to bind, which lets stop know whether there is anything to
     * stop.
     */
    private CloudServer server;

    public TestCloud(File workDir) {
        this.workDir = workDir;
        this.dataFile = new File(workDir, "cloud-signatures.txt");
        // the SDK's cache is a process-wide database: drop the answers earlier tests got
        new CloudScanEngine(RuntimeEnvironment.getApplication(), null).clearAllCache();
        // Each database helper is closed before its static field is cleared, so a previous test's
        // open handle is not left behind. The fields are reached by name, so renaming sInstance or
        // instance breaks this reset.
        for (Class<?> c : new Class<?>[]{ScanResultDatabase.class, BlackListDatabase.class, WhiteListDatabase.class}) {
            Object db = ReflectionHelpers.getStaticField(c, "sInstance");
            if (db instanceof SQLiteOpenHelper) {
                ((SQLiteOpenHelper) db).close();
            }
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(ScanWhitelist.class, "instance", null);
        ReflectionHelpers.setStaticField(AntivirusPrefs.class, "instance", null);
    }

    /**
     * A row in the app's blacklist (abl.db) for the package: its grade, and its virus names and risks
     * as JSON objects of name to descriptions by language.
     */
    public static void blacklist(String packageName, String grade, String virusNames, String risks) {
        ContentValues row = new ContentValues();
        // The package is stored as its MD5 hash, while grade, names and risks go in as given.
        row.put("p", MD5Utils.getHash(packageName));
        row.put("l", grade);
        row.put("vn", virusNames);
        row.put("r", risks);
        BlackListDatabase.getInstance().getWritableDatabase().insert("bl", null, row);
    }

    /** An APK made by aapt from a manifest with the package, the label and versionCode 1. */
    public File makeApk(String packageName, String label) throws IOException, InterruptedException {
        File dir = new File(workDir, packageName);
        // A directory per package keeps the manifests of different APKs apart.
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"1\" android:versionName=\"1.0\">"
                + "<application android:label=\"" + label + "\"/></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(workDir, packageName + ".apk");
        // Requires aapt on the PATH and framework-res at this fixed path; -f overwrites an earlier
        // APK of the same name.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .redirectErrorStream(true).start();
        // With stderr merged into stdout, a single read drains all output before waitFor, and that
        // output goes into the exception on failure.
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt: " + output);
        }
        return apk;
    }

    /** The server will answer this APK's md5 with the level and the names, each described. */
    public void knows(File apk, int level, String... virusNames) throws Exception {
        // Any level other than MALWARE or HIGH_RISK is rated LowRisk with the risk Rogue.
        String rating = level == MALWARE ? "Malicious" : level == HIGH_RISK ? "HighRisk" : "LowRisk";
        String risks = level == MALWARE ? "Privacy,Payment" : level == HIGH_RISK ? "Expense" : "Rogue";
        String privacy = level == MALWARE ? "SMS" : "";
        // The MD5 covers the whole APK file. %032x keeps leading zeros, so a digest beginning with
        // byte 0x0a gives "0a…" rather than "a…".
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()));
        // Opens in append mode so that several knows calls accumulate; a later line for the same
        // md5 or name replaces an earlier one.
        try (Writer out = new FileWriter(dataFile, true)) {
            out.write("app\t" + String.format("%032x", new BigInteger(1, md5)) + "\t" + level + "\t"
                    + String.join(",", virusNames) + "\n");
            for (String name : virusNames) {
                out.write("virus\t" + name + "\t" + rating + "\t" + risks + "\t" + privacy + "\t"
                        + name + " description\n");
            }
        }
    }

    /** Registers the APK as an installed app with Robolectric's package manager. */
    public void install(File apk, String packageName, String label) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = packageName;
        // Both source paths point at the built APK, and versionCode 1 matches makeApk's manifest.
        appInfo.sourceDir = apk.getPath();
        appInfo.publicSourceDir = apk.getPath();
        appInfo.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 1;
        info.versionName = "1.0";
        info.applicationInfo = appInfo;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Properties cfg = new Properties();
        // The port comes from the domain_all URL in the app's assets, so the server listens where
        // the SDK sends its requests.
        try (InputStream in = app.getAssets().open("av_network.cfg")) {
            cfg.load(in);
        }
        // Creating the file up front lets the server read it even if knows was never called; an
        // empty file makes every app unknown.
        dataFile.createNewFile();
        CloudServer started = new CloudServer(URI.create(cfg.getProperty("domain_all")).getPort(),
                CommonConst.getAppSecret(app), dataFile);
        // Up to 300 retries 200 ms apart, about 60 s, before the bind failure is rethrown.
        for (int tries = 0; server == null; tries++) {
            try {
                started.start();
                server = started;
            } catch (BindException e) { // another test run on this machine holds the port: wait up to 60 s
                if (tries == 300) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException stop) {
                    // An interrupt while waiting rethrows the bind failure.
                    throw e;
                }
            }
        }
    }

    public void stop() {
        // Does nothing when start never succeeded, so tearDown is harmless in tests that never
        // start the cloud.
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
