/*
 * Converts density-independent pixels using the display metrics' density.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.util;

import android.content.Context;
import android.util.TypedValue;

public class DimensionUtils {

    /**
     * The given dp in pixels of the context's screen.
     */
    public static int dpToPx(Context context, int dp) {
        // The cast truncates: 3 dp at density 1.5 is 4.5 px, returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
