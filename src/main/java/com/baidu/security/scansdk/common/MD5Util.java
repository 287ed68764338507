/*
 * Hashes text with MD5 and provides the lower-case hex formatting that CommonConst.getFileMd5 and
 * SHA1Util.getSigSHA1 also use for their digests.
 */
package com.baidu.security.scansdk.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /** The MD5 of the text's UTF-8 bytes in lower-case hex. */
    public static String getMD5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run; it
            // converts the checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Package-private and shared by the other hash helpers. The output is always two characters
     * per byte, with leading zeros kept.
     */
    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first, then low; for the byte -1, (b >> 4) & 0xf is 15, so it prints
            // "ff", and the mask stops sign extension from producing a negative digit.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
