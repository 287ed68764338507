/*
 * Holds process-wide flags and settings read across the SDK, plus small helpers: MD5 of a file,
 * checks of the active network, and lookup of the app key and secret in the manifest meta-data.
 * The static fields are mutable and shared, so changing DEBUG or CACHE_TIMEOUT affects every later
 * log call and cache query in the process.
 */
package com.baidu.security.scansdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * The SDK's shared flags and the settings it reads from the app: the app key and secret come from the
 * manifest's meta-data scansdk_app_key and scansdk_app_secret.
 */
public class CommonConst {

    /** Set by a cancel (from any thread); the first check of it consumes it. */
    public static volatile boolean CANCEL = false;

    /**
     * Read by LoggerUtils.v on each call; not final, so it can be switched on at run time.
     */
    public static boolean DEBUG = false;

    /** How long cached answers count, in ms. */
    public static long CACHE_TIMEOUT = 24 * 60 * 60 * 1000L;

    /**
     * Returned by getSDKVersion for any context.
     */
    private static final String SDK_VERSION = "1.0.0";

    public static boolean getDebuggable(Context context) {
        // Tests the FLAG_DEBUGGABLE bit of the app's flags mask, which is set when the manifest
        // marks the app debuggable.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The file's MD5 in lower-case hex, null when it cannot be read. */
    public static String getFileMd5(String path) {
        // Hashes in 8 KB chunks so a large APK is never held in memory whole; any failure, a
        // missing file included, gives null.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                // Closed even when a read fails midway.
                in.close();
            }
            // The 16-byte digest becomes 32 hex characters.
            return MD5Util.toHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only the active network is checked, so a connected Wi-Fi that is not the active network
        // gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getAppKey(Context context) {
        return getMetaData(context, "scansdk_app_key");
    }

    public static String getAppSecret(Context context) {
        return getMetaData(context, "scansdk_app_secret");
    }

    /**
     * The context is not used; the value is the constant above.
     */
    public static String getSDKVersion(Context context) {
        return SDK_VERSION;
    }

    /**
     * Gives null when the package cannot be found, when the app has no meta-data bundle, or when
     * the entry is missing; Bundle.getString also gives null when the stored value is not a
     * String, as with a purely numeric meta-data value.
     */
    private static String getMetaData(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
