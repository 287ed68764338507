/*
 * Inflates a whole GZIP byte array in memory, copying 8 KB at a time into a growing buffer until
 * the stream ends.
 */
package com.baidu.security.scansdk.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GZipUtil {

    public static byte[] decompress(byte[] bytes) throws IOException {
        // The GZIPInputStream constructor reads the header at once, so input that is not GZIP
        // throws IOException here, before the try block.
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
