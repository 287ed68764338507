package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app;

/**
 * A screen that a presenter drives.
 */
public interface BaseView {
}
