package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult.ResultPageFragment;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult.ScanResultFragment;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.testing.TestCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The README's start command (mvn -B test -Dtest=StartAppTest): runs the app in Robolectric, its
 * host. The stub cloud server knows two of three installed apps; MainActivity scans to the end;
 * the texts then on the screen are printed and a screenshot goes to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void scansToTheEndThenShowsTheOutcome() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; TestCloud cloud = new TestCloud(tmp.newFolder());
        install(cloud, "com.example.flashlight", "Flashlight", TestCloud.MALWARE, "Trojan.SmsPay");
        install(cloud, "com.example.wallpapers", "Wallpapers", TestCloud.HIGH_RISK, "Adware.Popup");
        install(cloud, "com.example.notes", "Notes", 0);
        cloud.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            int progress = 0;
            for (int i = 0; i < 3000 && outcome(activity) == null; i++) {
                TextView progressView = activity.findViewById(R.id.scanProgress);
                if (progressView != null) {
                    progress = Math.max(progress, Integer.parseInt(progressView.getText().toString()));
                }
                pump(50, 10);
            }
            System.out.println("DBG content=" + activity.getFragmentManager().findFragmentById(R.id.content)); assertEquals(100, progress);
            Fragment shown = outcome(activity);
            assertTrue(shown instanceof ScanResultFragment || shown instanceof ResultPageFragment);
            // Its own entrance plays out.
            pump(2000, 0);

            View decor = activity.getWindow().getDecorView();
            System.out.println("The scan reached " + progress + "; the screen shows:");
            printTexts(decor);
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("build.dir", "target"), "start-screen.png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            cloud.stop();
        }
    }

    private void install(TestCloud cloud, String pkg, String label, int level, String... viruses) throws Exception {
        File apk = cloud.makeApk(pkg, label);
        if (level != 0) {
            cloud.knows(apk, level, viruses);
        }
        cloud.install(apk, pkg, label);
    }

    /** The screen that followed the scan screen, once the scan screen is gone. */
    static Fragment outcome(MainActivity activity) {
        Fragment content = activity.getFragmentManager().findFragmentById(R.id.content);
        return content instanceof ScanResultFragment || content instanceof ResultPageFragment
                ? content : null;
    }

    /** Runs the main looper for ms of its clock while the scan's threads get sleepMs of real time. */
    static void pump(long ms, long sleepMs) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(sleepMs);
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
