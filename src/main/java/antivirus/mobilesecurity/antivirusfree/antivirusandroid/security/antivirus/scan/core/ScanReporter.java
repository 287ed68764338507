/*
 * Receives ScanManager's updates: scan start, each added result, progress, the count of category 2
 * results after two tasks finish, then the other results and the categorized lists.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.core;

import android.support.v4.util.SparseArrayCompat;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.VirusModel;

import java.util.ArrayList;
import java.util.List;

public interface ScanReporter {

    void onScanStarted();

    void onVirusAdded(VirusModel result);

    void onBatchAdded(List<VirusModel> otherResults);

    void onOtherCount(int otherCount);

    void onResultsReady(SparseArrayCompat<ArrayList<VirusModel>> categorized);

    void onProgress(int progress);

}
