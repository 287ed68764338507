/*
 * Common base for tasks, holding an event sink that subclasses may notify and that can be null.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.task;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task.EventSink;

public abstract class BaseTask implements Task {
    protected EventSink eventSink;
}
