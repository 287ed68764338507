/*
 * Runs the scan screen of MainActivity in Robolectric against a TestCloud stub server. Frames come
 * only from StartAppTest.frame, because launch pauses the Choreographer, so the scan and its
 * animations advance only as the tests draw frames. One test checks that back during a scan asks
 * first: cancel keeps the scan running and exit finishes the activity. The other checks that a
 * scan with nothing to find ends on the result page, whose clean animation plays out before the
 * page removes itself.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app;

import static antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.StartAppTest.frame;
import static antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.StartAppTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult.ResultPageFragment;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.view.AntiVirusCleanView;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.testing.TestCloud;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.ProtectionStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Native graphics mode makes drawing into a Bitmap produce real pixels, which drawnAlpha depends
 * on; the qualifiers fix the screen size and density, so layout sizes are the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScanScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started before each test and stopped after it, so its server does not run into the next
     * test.
     */
    private TestCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new TestCloud(tmp.newFolder());
        cloud.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void backWhileScanningAsksThenCancelGoesOnAndExitFinishes() throws Exception {
        MainActivity activity = launch();
        // One hundred frames, about 1.6 s, so the scan is well under way before back is pressed.
        frames(activity, 100);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Read while the dialog is showing, as the base value for the check that the scan resumes.
        int progress = progress(activity);

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        frames(activity, 60);
        // A higher number after 60 more frames shows that the scan kept going once the dialog
        // closed.
        assertTrue(progress(activity) > progress);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The same dialog object is shown again by the second back press.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cleanScanEndsOnTheResultPageWhichGivesWayToTheCards() throws Exception {
        // Nothing to find: protection is on, and no app, log or clipboard text is known as bad.
        ProtectionStatus.setActivated(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = launch();
        int primary = ContextCompat.getColor(activity, R.color.colorPrimary);
        Fragment page = null;
        // Up to 1500 frames, about 24 s of frame time, for the result page to take the scan
        // screen's place in R.id.content.
        for (int i = 0; i < 1500 && !(page instanceof ResultPageFragment); i++) {
            frame(activity);
            page = activity.getFragmentManager().findFragmentById(R.id.content);
        }
        assertTrue(page instanceof ResultPageFragment);
        // The header grows from the scan screen's: the action bar's height and colour.
        assertEquals(activity.getSupportActionBar().getHeight(), page.getArguments().getInt("srcHeight"));
        assertEquals(primary, page.getArguments().getInt("srcColor"));

        // The listener is set only after the page is shown; its clean view is the container's
        // first child.
        ViewGroup cleanContainer = page.getView().findViewById(R.id.virusCleanContainer);
        final boolean[] cleaned = new boolean[1];
        ((AntiVirusCleanView) cleanContainer.getChildAt(0)).setCleanListener(new AntiVirusCleanView.CleanListener() {
            @Override
            public void onCleanStarted() {
            }

            @Override
            public void onCleanFinished() {
                cleaned[0] = true;
            }
        });
        View virus = page.getView().findViewById(R.id.explodeView1);
        // Frames run until the page removes itself, with at most 500 as a bound.
        for (int i = 0; i < 500 && page.isAdded(); i++) {
            frame(activity);
        }
        assertTrue("the clean animation reached its complete icon", cleaned[0]);
        // The centre pixel's alpha is 0 once the virus view has burst and no longer draws there.
        assertEquals("the virus burst", 0, drawnAlpha(virus));
        // The page logs its shown event through the StatsTracker tag, and Robolectric's ShadowLog
        // keeps those lines for the test to read.
        assertTrue(ShadowLog.getLogsForTag("StatsTracker").stream()
                .anyMatch(log -> log.msg.contains("result_page_shown")));
        // Then the page gives way to the result-card area.
        assertFalse(page.isAdded());
        assertNull(activity.getFragmentManager().findFragmentById(R.id.content));
        // The result-card area keeps the primary colour that the page's header grew from.
        assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.result_page).getBackground()).getColor());
    }

    private static void frames(MainActivity activity, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            frame(activity);
        }
    }

    private static int progress(MainActivity activity) {
        // The progress text must be a bare integer; any other text makes parseInt throw.
        return Integer.parseInt(((TextView) activity.findViewById(R.id.scanProgress)).getText().toString());
    }

    /** The alpha of the view's centre pixel as the view draws itself now. */
    private static int drawnAlpha(View view) {
        // The view must already be laid out: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The unsigned shift keeps the top byte of the ARGB int; for 0x80FF0000 that gives 128.
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2) >>> 24;
    }
}
