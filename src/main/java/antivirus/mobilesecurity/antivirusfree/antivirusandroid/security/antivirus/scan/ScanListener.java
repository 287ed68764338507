/*
 * Callbacks a scan task invokes to report preparation, scan start, progress, each threat found,
 * and the final list of result entries.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;

import java.util.List;

public interface ScanListener {

    void onPrepare();

    void onProgress(int scanned, int total, int totalCount);

    void onThreatFound(ScanResultEntry result);

    void onScanFinished(List<ScanResultEntry> results);

    void onScanStateChanged(boolean start);

}
