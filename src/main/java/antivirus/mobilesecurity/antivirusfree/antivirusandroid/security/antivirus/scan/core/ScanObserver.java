/*
 * Receives ResultDispatcher's updates: each app result with whether its task succeeded, then the
 * end of the app jobs, then the end of all work.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.core;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.VirusModel;

/*扫描状态观察*/
public interface ScanObserver {

    /*回调上层*/
    void onVirusFound(VirusModel vm, boolean executed);

    void onQueueDrained();

    void onScanDone();

}
