/*
 * Contract for a unit of work whose execute returns a boolean outcome.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.task;

public interface Task {
    boolean execute();
}
