/*
 * One Robolectric test of VirusIgnoreListActivity. It seeds ScanResultDatabase with a trusted
 * installed app that has a stored high-risk result, plus a clipboard entry that is both trusted
 * and in ScanWhitelist. It then checks that both rows show icons and that only the row with a
 * stored result opens VirusDetailActivity, in restore mode. Finally it checks that restoring the
 * clipboard row clears it from the trusted packages, the whitelist and the list.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.virusdetail.VirusDetailActivity;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultDatabase;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanUtils;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.whitelist.ScanWhitelist;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.testing.TestCloud;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.Risk;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.RiskGrade;
import com.baidu.security.scansdk.model.FileScanResult;
import com.baidu.security.scansdk.model.FileScanResultThreatInfo;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VirusIgnoreListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsTrustedAppsAndIgnoredItemsRestoresAndOpensStoredResults() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestCloud cloud = new TestCloud(tmp.getRoot());
        File apk = cloud.makeApk("com.example.trusted", "Trusted App");
        cloud.install(apk, "com.example.trusted", "Trusted App");
        ScanResultDatabase db = ScanResultDatabase.getInstance(app);
        // Trusting the app puts it on the ignore list under its label, with the high-risk grade.
        db.saveTrustedApp("Trusted App", "com.example.trusted", RiskGrade.HIGH_RISK);
        FileScanResultThreatInfo threat = new FileScanResultThreatInfo();
        threat.name = "Adware.Pop";
        threat.risks = Collections.singletonList(Risk.EXPENSE);
        // Type 1 and one Adware.Pop threat with the EXPENSE risk. The result is saved under the
        // same package name, so clicking the app row finds it.
        FileScanResult result = new FileScanResult(apk.getPath(), 1, Collections.singletonList(threat));
        result.riskGrade = RiskGrade.HIGH_RISK;
        db.saveScanResult("com.example.trusted", 1, result, null);
        // What the ignore link of a clipboard row stores.
        db.saveTrustedApp("Copied text", "virus_clipboard", RiskGrade.HIGH_RISK);
        // The clipboard key is stored in two places, the trusted table and the whitelist, and
        // restoring must clear both.
        ScanWhitelist.getInstance().addEntry("virus_clipboard");

        VirusIgnoreListActivity activity = Robolectric.buildActivity(VirusIgnoreListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.ignore_list);
        // Draining the main looper lets the list finish loading and laying out its rows before
        // row() searches the children.
        shadowOf(getMainLooper()).idle();
        View appRow = row(list, "Trusted App");
        View clipRow = row(list, "Copied text");
        assertNotNull(((ImageView) appRow.findViewById(R.id.ignore_list_item_icon)).getDrawable());
        assertNotNull(((ImageView) clipRow.findViewById(R.id.ignore_list_item_icon)).getDrawable());

        // No stored result: nothing opens.
        clipRow.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A stored result opens its detail, with Restore and (high risk) the uninstall menu.
        appRow.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(VirusDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent built by the list screen is launched as is, so the bottom button and
        // menu reflect what the list passed on.
        VirusDetailActivity detailActivity = Robolectric.buildActivity(VirusDetailActivity.class, detail).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.antivirus_restore),
                ((TextView) detailActivity.findViewById(R.id.virus_detail_bottom_action_btn)).getText().toString());
        assertEquals(1, ((Toolbar) detailActivity.findViewById(R.id.toolbar)).getMenu().size());

        // Restoring clears the clipboard row, while the app row stays in the list.
        clipRow.findViewById(R.id.ignore_list_item_restore_btn).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(ScanUtils.getTrustedPackages(app).contains("virus_clipboard"));
        assertFalse(ScanWhitelist.getInstance().isIgnored("virus_clipboard"));
        assertNull(row(list, "Copied text"));
        assertNotNull(row(list, "Trusted App"));
    }

    /**
     * Searches only the rows currently laid out as children of the ListView, matching by the name
     * text. Returns null when no row shows that name.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.ignore_list_item_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }
}
