// Stand-in for the unserved com.dianxinos.library.util.DensityUtils: dip to pixels with the display's density.
package com.dianxinos.library.util;

import android.util.TypedValue;

import com.dianxinos.library.env.LibraryEnv;

public class DensityUtils {

    public static int dipToPx(int dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                LibraryEnv.getContext().getResources().getDisplayMetrics()));
    }
}
