/*
 * Adapts a ScanTask worker from ScanEngineFactory to the AbstractScanTask event model and runs it
 * on ScanQueue. Each ScanListener callback becomes a dispatch with its own event code in the 200
 * range. The task registers itself as a CancelListener, so a controller cancel asks the queue to
 * cancel the worker.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.ScanListener;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.ScanQueue;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.ScanTask;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.control.CancelListener;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.control.ScanController;

import java.util.List;

/**
 * 线程扫描任务
 *
 */
public class ThreadedScanTask extends AbstractScanTask implements CancelListener {

    private ScanTask worker;

    ScanController controller;

    /**
     * Create a ThreadedScanTask
     *
     * @param type the task type
     */
    public ThreadedScanTask(final int type) {
        worker = ScanEngineFactory.create(type);
        // Replaces the default timeout of 10 with 1 for this task.
        setTimeout(1);
        worker.setListener(new ScanListener() {

            @Override
            public void onPrepare() {
                dispatch(202, 0, 0, null);
            }

            @Override
            public void onThreatFound(ScanResultEntry entry) {
                dispatch(204, 0, 0, entry);
            }

            @Override
            public void onProgress(int progress, int total, int checkedCount) {
                // progress and total go in the two int parameters, and checkedCount is boxed as
                // the data object.
                dispatch(203, progress, total, checkedCount);
            }

            @Override
            public void onScanFinished(List<ScanResultEntry> result) {
                // The task unregisters before sending the finish event, so a later cancel on the
                // controller no longer reaches the queue.
                controller.removeListener(ThreadedScanTask.this);
                dispatch(201, 0, 0, result);
            }

            @Override
            public void onScanStateChanged(boolean isScanning) {
                dispatch(205, 0, 0, isScanning);
            }
        });
    }

    @Override
    public void startScan(ScanController controller) {
        // controller is stored before the worker is queued because onScanFinished reads it to
        // unregister.
        this.controller = controller;
        controller.addListener(this);
        ScanQueue.getInstance().execute(worker);
    }

    @Override
    public void onCancel() {
        ScanQueue.getInstance().cancelTask(worker);
    }

}
