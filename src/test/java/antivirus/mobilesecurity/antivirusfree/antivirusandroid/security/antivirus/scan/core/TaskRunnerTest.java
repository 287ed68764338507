/*
 * Checks that TaskRunner starts queued AbstractScanTasks by descending timeout, and that once it
 * is cancelled it hands each task not yet started to the RejectHandler. The tasks and the handler
 * record into one list, which the test compares after a latch counts both rejections.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.control.ScanController;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task.AbstractScanTask;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TaskRunnerTest {

    /**
     * Synchronized because tasks and rejections record from the runner's side while the test reads
     * the list after the latch.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * When cancelling is set, the task cancels that runner from inside its own startScan, so the
     * cancel happens while it runs. toString supplies the name in the rejected event.
     */
    private AbstractScanTask task(final String name, int timeout, final TaskRunner cancelling) {
        AbstractScanTask t = new AbstractScanTask() {
            @Override
            public void startScan(ScanController controller) {
                events.add("ran " + name);
                if (cancelling != null) {
                    cancelling.cancel();
                }
            }

            @Override
            public String toString() {
                return name;
            }
        };
        t.setTimeout(timeout);
        return t;
    }

    /** Larger timeouts run first; after a cancel each task not yet started is rejected once. */
    @Test
    public void runsByTimeoutAndRejectsTheRestAfterCancel() throws Exception {
        TaskRunner runner = new TaskRunner();
        // Counts the two rejections expected after the cancel.
        final CountDownLatch done = new CountDownLatch(2);
        runner.setRejectHandler(new RejectHandler() {
            @Override
            public void onTaskRejected(AbstractScanTask task) {
                events.add("rejected " + task);
                done.countDown();
            }
        });
        // Ordered by timeout, the tasks run clip (20), then log (10), which cancels; protect (5)
        // and cloud (1) are then rejected in that order.
        runner.enqueue(task("cloud", 1, null));
        runner.enqueue(task("log", 10, runner));
        runner.enqueue(task("clip", 20, null));
        runner.enqueue(task("protect", 5, null));
        runner.start();

        // Bounds the wait at 5 s so a missing rejection fails instead of hanging.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("ran clip", "ran log", "rejected protect", "rejected cloud"),
                events);
    }
}
