// Stand-in for the unserved com.dianxinos.DXStatService stats service (obfuscated c): the channel the app came through, its installer's package name ("" when unknown).
package com.dianxinos.DXStatService.stat;

import android.content.Context;

public class c {

    public static String a(Context context) {
        String installer = null;
        try {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            // not installed through the package manager
        }
        return installer == null ? "" : installer;
    }
}
