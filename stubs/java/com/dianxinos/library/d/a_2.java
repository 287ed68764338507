// Stand-in for the unserved com.dianxinos.library (obfuscated d.a_2): the MD5 of a string, in hex.
package com.dianxinos.library.d;

import com.dianxinos.library.crypto.MD5Utils;

public class a_2 {

    public static String a(String text) {
        return MD5Utils.getHash(text);
    }
}
