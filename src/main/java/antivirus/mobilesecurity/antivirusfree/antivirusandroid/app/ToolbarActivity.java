/*
 * Lets a subclass use a Toolbar from its own layout as the support action bar, and read that bar
 * back.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * An activity whose action bar is a Toolbar from its own layout.
 */
public class ToolbarActivity extends AppCompatActivity {

    /**
     * Makes the toolbar this activity's action bar.
     */
    public void setToolbar(Toolbar toolbar) {
        // From here on the toolbar shows the activity's title and options menu.
        setSupportActionBar(toolbar);
    }

    /**
     * The action bar set by setToolbar.
     */
    public ActionBar getToolbarActionBar() {
        return getSupportActionBar();
    }
}
