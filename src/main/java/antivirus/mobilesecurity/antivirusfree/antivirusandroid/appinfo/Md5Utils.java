/*
 * Computes a file's MD5 by delegating to CommonConst.getFileMd5.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo;

import com.baidu.security.scansdk.common.CommonConst;

public class Md5Utils {

    /**
     * The MD5 of the file's bytes in lower-case hex, or null when the file can't be read.
     */
    public static String getFileMd5(String path) {
        return CommonConst.getFileMd5(path);
    }
}
