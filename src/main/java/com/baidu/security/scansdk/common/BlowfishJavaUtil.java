/*
 * Encrypts bytes with Blowfish under the UTF-8 bytes of a key string and Base64-encodes the
 * result; decrypt undoes both steps in reverse order. A new Cipher is built for every call, so
 * nothing is shared between threads.
 */
package com.baidu.security.scansdk.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The scan protocol's wire encoding: Blowfish (ECB, PKCS5 padding) keyed with the app secret, wrapped in
 * Base64 so the bytes survive being turned into a String.
 */
public class BlowfishJavaUtil {

    public static byte[] encryptByWrap(String key, byte[] plain) {
        try {
            // NO_WRAP yields a single line without line breaks; any cipher failure becomes an
            // unchecked IllegalStateException, while decrypt passes its failures through.
            return Base64.encode(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reverses encryptByWrap, giving the plain text. */
    public static String decrypt(String key, byte[] wrapped) throws GeneralSecurityException {
        // DEFAULT decoding also accepts line breaks, so both wrapped and unwrapped Base64 input
        // decodes here.
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(wrapped, Base64.DEFAULT));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
        return cipher;
    }
}
