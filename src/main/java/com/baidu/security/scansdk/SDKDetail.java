/*
 * Set-up is two writes to the SDK's LocalConfig preferences: setXTokenAndLcPreSdkInit stores
 * x_token and lc, then sdkInit stores sdk_already_init as true. Both writes use commit, so the
 * values are on disk before the call returns.
 */
package com.baidu.security.scansdk;

import android.content.Context;

import com.baidu.security.scansdk.common.CommonConst;
import com.baidu.security.scansdk.config.LocalConfig;

/**
 * The SDK's set-up: the host gives its install token and channel, then sdkInit lets scans run.
 */
public class SDKDetail {

    public static String getSDKVersion(Context context) {
        return CommonConst.getSDKVersion(context);
    }

    public static void setXTokenAndLcPreSdkInit(Context context, String token, String lc) {
        LocalConfig config = new LocalConfig(context);
        // Both values go to disk in a single commit.
        config.editor.putString("x_token", token).putString("lc", lc).commit();
    }

    /** Marks the SDK initialised; CloudScanEngine.scan answers 1008 until then. */
    public static void sdkInit(Context context) {
        new LocalConfig(context).editor.putBoolean("sdk_already_init", true).commit();
    }
}
