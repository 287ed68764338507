// Stand-in for the unserved com.dianxinos.library (obfuscated j.e): whether external storage is mounted.
package com.dianxinos.library.j;

import android.os.Environment;

public class e {

    public static boolean a() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
