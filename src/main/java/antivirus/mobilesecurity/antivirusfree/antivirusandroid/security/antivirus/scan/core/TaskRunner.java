/*
 * Runs queued scan tasks one after another on a single background thread, with one
 * ScanControllerImpl shared among them. Before each task it checks the controller's cancelled
 * flag. Once the scan is cancelled, or if a task throws, each task not yet started goes to the
 * RejectHandler instead of running.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.core;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.control.ScanControllerImpl;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task.AbstractScanTask;

import java.util.PriorityQueue;
import java.util.Queue;

public class TaskRunner {

    protected ScanControllerImpl control = new ScanControllerImpl();
    /**
     * The head is the task with the longest timeout, as set by TaskPriorityComparator.
     */
    protected Queue<AbstractScanTask> taskQueue = new PriorityQueue<AbstractScanTask>(10, new TaskPriorityComparator());
    protected RejectHandler rejectHandler = null;

    public synchronized void enqueue(AbstractScanTask task) {
        taskQueue.add(task);
    }

    public synchronized void start() {
        new Thread() {
            @Override
            public void run() {
				/*
				 * 为了处理中途cancel的情况，需要在执行每一个子任务前判断是否已经取消
				 */
                try {
                    // An empty queue ends the thread with no callbacks.
                    if (taskQueue.isEmpty()) {
                        return;
                    }

                    AbstractScanTask st = taskQueue.poll();
                    while (st != null) {
                        // The polled task is rejected here, and the finally block rejects the
                        // rest.
                        if (control.isCancelled()) {
                            if (rejectHandler != null) {
                                rejectHandler.onTaskRejected(st);
                            }
                            return;
                        } else {
                            st.startScan(control);
                        }
                        st = taskQueue.poll();
                    }

                } finally {
                    // Also runs when startScan throws, so the remaining tasks are still reported.
                    if (!taskQueue.isEmpty() && rejectHandler != null) {
                        AbstractScanTask task = taskQueue.poll();
                        while (task != null) {
                            rejectHandler.onTaskRejected(task);
                            task = taskQueue.poll();
                        }
                    }
                }
            }
        }.start();
    }

    public synchronized void cancel() {
        // Only sets the flag on the shared controller: the loop sees it before the next task, and
        // a running task sees it only through the controller it was given.
        control.cancel();
    }

    /**
     * 如果通过cancel()取消了扫描，如果需要知道哪些扫描子任务被跳过了，可以实现这个接口
     *
     * 注意：被跳过的任务不是出错的任务，如果一个任务已经有错误导致无法执行，也会被调用rejectHandler
     * <br/>如果需要处理可能出现的错误，需要在{@link AbstractScanTask#startScan(ScanControllerImpl)}实现
     * @param rejectHandler
     */
    public void setRejectHandler(RejectHandler rejectHandler) {
        this.rejectHandler = rejectHandler;
    }

}
