/*
 * Opens the shared "local_config" preferences in multi-process mode and exposes them with an
 * editor.
 */
package com.baidu.security.scansdk.config;

import android.content.Context;
import android.content.SharedPreferences;

public final class LocalConfig {

    private Context context;
    public SharedPreferences preferences = null;
    public  SharedPreferences.Editor editor = null;
    public LocalConfig(Context context) {
        this.context = context;
        try {
            preferences = this.context.getSharedPreferences("local_config",
                    Context.MODE_MULTI_PROCESS);
            editor = preferences.edit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
