/*
 * One method, getWeight, a long that each scan item reports; nothing here fixes its unit.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.base;

/**
 * An item a scan can report.
 */
public interface ScanItem {
    long getWeight();
}
