/*
 * Reports whether real-time protection needs attention: startScan ignores its controller, runs the
 * check, and dispatches event 501 with the model list every time. A model with protection level 11
 * is added only under the conditions checked below; otherwise the list is sent unchanged.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.ProtectionStatus;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.control.ScanController;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.whitelist.ScanWhitelist;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.ProtectModel;

import java.util.ArrayList;
import java.util.List;

/**
 *  实时保护扫描任务
 *
 */
public class RealTimeScanTask extends AbstractScanTask {

    private List<ProtectModel> protectModels = new ArrayList<ProtectModel>();
    /**
     * Defaults to true, so the check runs unless setEnabled(false) is called before startScan.
     */
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void startScan(ScanController controller) {
        publishResults();
    }

    private void publishResults() {
        checkRealTime();
        // protectModels is a field that checkRealTime appends to, so each startScan on one
        // instance adds to the list sent before.
        dispatch(501, 0, 0, protectModels);
    }

    private void checkRealTime() {
        // A model is added only when the check is enabled, protection is off and the "real_time"
        // type is not whitelisted.
        if (enabled && !ProtectionStatus.isActivated(AntivirusApp.getInstance())
                && !ScanWhitelist.getInstance().isIgnored("real_time")) {
            ProtectModel model = new ProtectModel();
            model.setProtectionLevel(11);
            protectModels.add(model);
        }
    }

}
