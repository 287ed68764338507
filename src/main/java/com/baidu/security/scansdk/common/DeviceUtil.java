/*
 * Reads the device's ANDROID_ID from secure settings and turns null into an empty string, so
 * callers can concatenate it without a null check.
 */
package com.baidu.security.scansdk.common;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtil {

    /** The device's ANDROID_ID, "" when it has none. */
    public static String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
