/*
 * Marks protection as activated when given code 11 while it is off; any other code does nothing,
 * and execute always returns true.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.task;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.ProtectionStatus;

public class PermissionTask extends BaseTask {
    private final int permissionCode;

    public PermissionTask(final int permissionCode) {
        this.permissionCode = permissionCode;
    }

    @Override
    public boolean execute() {
        if (11 == permissionCode
                && !ProtectionStatus.isActivated(AntivirusApp.getInstance())) {
            ProtectionStatus.setActivated(AntivirusApp.getInstance(), true);
        }
        return true;
    }

}
