/*
 * Orders TaskRunner's priority queue so tasks with a longer getTimeout() come out first; nulls and
 * equal timeouts give -1.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.core;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task.AbstractScanTask;

import java.util.Comparator;

class TaskPriorityComparator implements Comparator<AbstractScanTask> {

    @Override
    public int compare(AbstractScanTask lh, AbstractScanTask rh) {
        return comparePriority(lh, rh);
    }

    public int comparePriority(AbstractScanTask lh, AbstractScanTask rh) {
        if (lh == null || rh == null) {
            return -1;
        }

        // Example: timeouts 1000 and 5000 give 1, placing the 5000 task ahead.
        if (lh.getTimeout() < rh.getTimeout()) {
            return 1;
        }

        return -1;
    }
}
