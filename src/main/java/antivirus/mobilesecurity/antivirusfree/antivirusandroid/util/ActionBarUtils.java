/*
 * from checks the bar for null and wraps it. Each Wrapper setter forwards to the ActionBar and
 * returns the same wrapper, so calls chain, e.g.
 * from(bar).setDisplayHomeAsUp(true).setBackground(d).
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.util;

import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;

/**
 * Small helpers around the support action bar.
 */
public class ActionBarUtils {

    /**
     * Checks that the screen has an action bar and hands it back.
     */
    public static ActionBar checkNotNull(ActionBar bar) {
        // Fails at once with a message naming the missing bar, for example on a theme without an
        // action bar.
        if (bar == null) {
            throw new NullPointerException("No action bar");
        }
        return bar;
    }

    /**
     * Wraps the given action bar.
     */
    public static Wrapper from(ActionBar bar) {
        return new Wrapper(checkNotNull(bar));
    }

    public static class Wrapper {
        private final ActionBar mBar;

        /**
         * Package-private, so wrappers are made only through from and so never hold null.
         */
        Wrapper(ActionBar bar) {
            mBar = bar;
        }

        public Wrapper setDisplayHomeAsUp(boolean showHomeAsUp) {
            mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
            return this;
        }

        public Wrapper setBackground(Drawable background) {
            mBar.setBackgroundDrawable(background);
            return this;
        }
    }
}
