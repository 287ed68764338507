/*
 * Finds an APK's signer certificate by walking its entries for a META-INF block ending in .RSA,
 * .DSA or .EC. It parses that block with an X.509 CertificateFactory and hashes the DER encoding
 * of the first certificate with SHA-1. The hex form comes from MD5Util.toHex, so the result has 40
 * lower-case characters. The first matching entry in archive order decides the result, and later
 * blocks are not read.
 */
package com.baidu.security.scansdk.common;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class SHA1Util {

    /**
     * The SHA-1 (lower-case hex) of the certificate that signed the APK, read from its META-INF signature
     * block; null when the APK is unsigned or unreadable.
     */
    public static String getSigSHA1(String apkPath) {
        JarFile jar = null;
        try {
            // The false argument turns off jar verification: the certificate is only read, and the
            // signature over the entries is never checked.
            jar = new JarFile(apkPath, false);
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Upper-casing the name lets lower-case file names such as cert.rsa match too.
                String name = entry.getName().toUpperCase();
                if (name.startsWith("META-INF/") && (name.endsWith(".RSA") || name.endsWith(".DSA")
                        || name.endsWith(".EC"))) {
                    InputStream in = jar.getInputStream(entry);
                    try {
                        Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509")
                                .generateCertificates(in);
                        // An empty block does not end the search; the loop goes on to the next
                        // entry.
                        if (!certs.isEmpty()) {
                            byte[] encoded = certs.iterator().next().getEncoded();
                            return MD5Util.toHex(MessageDigest.getInstance("SHA-1").digest(encoded));
                        }
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the search with null, including a corrupt first block when a
            // later block might have parsed.
            return null;
        } finally {
            if (jar != null) {
                try {
                    // A failure to close is ignored, so it cannot replace a result already
                    // returned.
                    jar.close();
                } catch (Exception e) {
                }
            }
        }
        // Reached when no entry has a matching name, or when every matching block held no
        // certificate.
        return null;
    }
}
