/*
 * Callbacks that ScanResultDatabase makes after a trust or scan-result row changes; on removal
 * with type 2 the string is a file path, not a package name.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache;

public interface ScanResultListener {
    void onTrustAdded(String pkg);

    void onTrustRemoved(String pkg);

    void onResultAdded(int type, String pkg);

    void onResultRemoved(int type, String pkg);
}
