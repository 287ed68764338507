/*
 * One check of the running API level; the answer cannot change while the process runs.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.util;

import android.os.Build;

public class DeviceUtils {
    /**
     * True where the hardware pipeline cannot filter bitmaps (before API 17), which the clean
     * animation's draw filter asks for.
     */
    public static boolean needsSoftwareLayer() {
        // JELLY_BEAN_MR1 is API 17, so API 16 and below return true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
