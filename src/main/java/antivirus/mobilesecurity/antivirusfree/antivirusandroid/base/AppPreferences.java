/*
 * Reads integer settings from the private "app_prefs" shared preferences, returning defValue for a
 * key that was never stored.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.base;

import android.content.Context;

/**
 * The app's general settings, in the "app_prefs" preferences file.
 */
public class AppPreferences {

    public static int getInt(Context context, String key, int defValue) {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getInt(key, defValue);
    }
}
