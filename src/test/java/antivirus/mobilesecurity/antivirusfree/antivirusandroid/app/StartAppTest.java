/*
 * Runs the whole app under Robolectric: a stub cloud knows two of three installed apps,
 * MainActivity scans to the end, and the test checks progress, the scanning line, the malware
 * icon's flight and the screen that follows. It also provides launch, frame and outcome for the
 * other screen tests. launch pauses the Choreographer, so only frame advances time and draws.
 * frame advances the main looper 16 ms, sleeps so real time keeps pace for the background threads,
 * and draws the decor view into the shared screen bitmap, which later becomes the screenshot.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.VirusIgnoreListActivity;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.testing.TestCloud;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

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
        // Each run gets a new folder for the stub cloud's files.
        TestCloud cloud = new TestCloud(tmp.newFolder());
        // The level and threat names are what the cloud will answer for this APK's hash.
        install(cloud, "com.example.flashlight", "Flashlight", TestCloud.MALWARE, "Trojan.SmsPay");
        install(cloud, "com.example.wallpapers", "Wallpapers", TestCloud.HIGH_RISK, "Adware.Popup");
        // Level 0 skips cloud.knows, so the cloud has no answer for Notes.
        install(cloud, "com.example.notes", "Notes", 0);
        cloud.start();
        try {
            MainActivity activity = launch();
            int progress = 0;
            StringBuilder climb = new StringBuilder("Progress:");
            boolean named = false;
            boolean flown = false;
            // Stops once a result screen replaces the scan screen, with at most 3000 frames, about
            // 48 s, as a bound.
            for (int i = 0; i < 3000 && outcome(activity) == null; i++) {
                TextView progressView = activity.findViewById(R.id.scanProgress);
                TextView scanning = activity.findViewById(R.id.scanningApp);
                // The |= keeps the flag true once any frame has named an installed app, even after
                // the text changes.
                named |= scanning != null
                        && scanning.getText().toString().matches("Scanning: (Flashlight|Wallpapers|Notes)");
                TextView malwareCount = activity.findViewById(R.id.virusResultView);
                // The test takes an Integer 1 tag on the counter view as the sign that an icon
                // reached it.
                flown |= malwareCount != null && Integer.valueOf(1).equals(malwareCount.getTag());
                if (progressView != null) {
                    int now = Integer.parseInt(progressView.getText().toString());
                    // A reading is recorded each time progress enters a new band of ten; going
                    // from 18 to 23 records 23, and a later 27 is skipped because 27 / 10 equals
                    // 23 / 10.
                    if (now / 10 > progress / 10 || now == 100 && progress < 100) {
                        climb.append(' ').append(now);
                    }
                    // The maximum is kept, so a lower reading later cannot hide that 100 was
                    // reached.
                    progress = Math.max(progress, now);
                }
                frame(activity);
            }
            System.out.println(climb);
            assertEquals(100, progress);
            assertTrue("the scanning line names an installed app", named);
            assertTrue("the malware's icon flew into its counter", flown);
            Fragment shown = outcome(activity);
            assertTrue(shown instanceof ScanResultFragment || shown instanceof ResultPageFragment);
            // Its own entrance plays out.
            for (int i = 0; i < 120; i++) {
                // About 2 s of frames for the new screen's entrance animation, so the screenshot
                // shows it at rest.
                frame(activity);
            }

            System.out.println("The scan ended; the screen shows:");
            printTexts(activity.getWindow().getDecorView());
            // The build.dir system property picks the output directory, with target as the
            // default.
            File png = new File(System.getProperty("build.dir", "target"), "start-screen.png");
            // Created so the first run on a clean checkout can write the file.
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                // Saves what the last frame drew, without a new render.
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());

            // The menu opens the ignore list.
            shadowOf(activity).clickMenuItem(R.id.action_ignore_list);
            // Robolectric records the started intent instead of launching it, so the target class
            // can be read from the intent.
            assertEquals(VirusIgnoreListActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the stub server running.
            cloud.stop();
        }
    }

    /**
     * Builds an APK for the package and installs it on the device; a non-zero level first
     * registers it with the cloud together with its threat names.
     */
    private void install(TestCloud cloud, String pkg, String label, int level, String... viruses) throws Exception {
        File apk = cloud.makeApk(pkg, label);
        if (level != 0) {
            cloud.knows(apk, level, viruses);
        }
        cloud.install(apk, pkg, label);
    }

    /** MainActivity, with the frames coming only as frame() lets them (see there). */
    static MainActivity launch() {
        // With the Choreographer paused, animations and redraws wait for frame(); setup then runs
        // create, start, resume and visible.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The screen that followed the scan screen, once the scan screen is gone. */
    static Fragment outcome(MainActivity activity) {
        // R.id.content holds whichever screen fragment is current; the scan fragment gives null.
        Fragment content = activity.getFragmentManager().findFragmentById(R.id.content);
        return content instanceof ScanResultFragment || content instanceof ResultPageFragment
                ? content : null;
    }

    /**
     * Reused across frames and reallocated only when the decor size changes.
     */
    private static Bitmap screen;
    /**
     * Wall-clock time of the last frame; it starts at 0, so the first call does not sleep.
     */
    private static long lastFrame;

    /**
     * One frame: 16 ms of the main looper's clock and at least as much real time (the scan's
     * threads and the clean animation go by the real one), then the window is drawn as a screen
     * would draw it: the host draws nothing by itself, so a view asking for a redraw gets none.
     */
    static void frame(Activity activity) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // For example, a last frame at 1000 and now 1005 gives a sleep of 11 ms; now 1020 gives
        // max(0, -4), so no sleep.
        Thread.sleep(Math.max(0, lastFrame + 16 - System.currentTimeMillis()));
        lastFrame = System.currentTimeMillis();
        View decor = activity.getWindow().getDecorView();
        // Reallocates when the decor's size differs from the bitmap's, as at the first frame after
        // layout.
        if (screen == null || screen.getWidth() != decor.getWidth() || screen.getHeight() != decor.getHeight()) {
            screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        // Drawing the whole window each frame stands in for a real screen, so views that asked for
        // a redraw get one.
        decor.draw(new Canvas(screen));
    }

    /**
     * Walks the tree depth first and prints each shown TextView with text, which includes Buttons
     * and other TextView subclasses.
     */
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
