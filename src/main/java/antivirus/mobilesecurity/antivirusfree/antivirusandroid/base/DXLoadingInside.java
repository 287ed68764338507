/*
 * Builds a fixed column centred both ways, with a ProgressBar above a TextView holding the loading
 * string. The constructor is its only code, so every layout that inflates it gets the same pair.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;

/**
 * The loading view shown in place of a screen's content while it loads: a spinner over a
 * "Loading" line, centred.
 */
public class DXLoadingInside extends LinearLayout {

    /**
     * This two-argument constructor is the one layout inflation calls, so the view can be declared
     * in XML.
     */
    public DXLoadingInside(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The spinner is added first, so in the vertical order it sits above the text.
        addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(R.string.virus_detail_loading);
        addView(text);
    }
}
