/*
 * Ties a scan presenter to its view's life: attach when the view appears, detach when it goes.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.BaseView;

/**
 * A scan presenter's hold on its view: attach gives it the view, detach takes the view away and
 * stops the scan.
 */
public interface ScanLifecycle {
    void attach(BaseView view);

    void detach();
}
