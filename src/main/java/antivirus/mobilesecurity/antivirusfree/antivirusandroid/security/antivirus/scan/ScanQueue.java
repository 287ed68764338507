/*
 * Runs scan tasks one at a time, in submission order, on a single worker thread shared through a
 * lazily created singleton. cancelTask drops a task still waiting in the queue and also tells the
 * task to cancel, which asks an engine scan already under way to stop.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScanQueue {
    private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    /**
     * One core and one maximum thread with an unbounded queue mean execute does not reject tasks
     * and never runs two at once.
     */
    private ExecutorService executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, queue);

    private static ScanQueue instance;

    private ScanQueue() {
    }

    public static ScanQueue getInstance() {
        if (instance == null) {
            synchronized (ScanQueue.class) {
                if (instance == null) {
                    instance = new ScanQueue();
                }
            }
        }

        return instance;
    }

    public synchronized void execute(Runnable runnable) {
        if (runnable != null) {
            executor.execute(runnable);
        }
    }

    public synchronized void cancelTask(ScanTask task) {
        if (task != null) {
            queue.remove(task);
            task.cancel();
        }
    }


}
