/*
 * Shows one scan result on its own screen. onCreate sets up the toolbar with an up arrow. It then
 * adds a VirusDetailFragment to R.id.content and passes it the Bundle stored in the "argument"
 * intent extra. The fragment is added only when none is already attached, so a recreated activity
 * keeps its restored fragment rather than stacking a second one.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.virusdetail;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.ToolbarActivity;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.ActionBarUtils;

// 此Activity使用VirusDetailFragment来构建UI。
public class VirusDetailActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virus_detail);
        setToolbar(findViewById(R.id.toolbar));
        ActionBarUtils.from(getToolbarActionBar()).setDisplayHomeAsUp(true);

        final FragmentManager fragmentManager = getFragmentManager();

        Fragment fragment = fragmentManager.findFragmentById(R.id.content);
        if (fragment == null) {
            fragment = new VirusDetailFragment();
            fragment.setArguments(getIntent().getBundleExtra("argument"));
            fragmentManager.beginTransaction().add(R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key. Returning true stops the framework
        // from passing the item on to the fragment's menu handler.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
