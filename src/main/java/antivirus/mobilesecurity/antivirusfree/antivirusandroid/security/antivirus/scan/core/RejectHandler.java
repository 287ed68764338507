/*
 * Called on TaskRunner's worker thread for each queued scan task it skips without running.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.core;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task.AbstractScanTask;

public interface RejectHandler {

    void onTaskRejected(AbstractScanTask task);

}
