/*
 * The callbacks a cleaning presenter gives its view: cleaning has finished, and a request to show
 * the home scan fragment.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.BaseView;

/**
 * The view of VirusCleanContract.
 */
public interface VirusCleanListener extends BaseView {
    /**
     * Every clean job of the list handed to cleanVirusList has ended.
     */
    void onCleanDone();

    void showHomeScanFragment();
}
