/*
 * init reads the integer setting oversea_av_whitelist through AppPreferences, using 1 when it is
 * unset, and writes it to AppLog under the ScanConfig tag. It keeps no state and returns nothing,
 * so calling it again only logs again.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.config;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AppLog;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AppPreferences;

/**
 * The scan's configuration. The whitelist's version comes from the "oversea_av_whitelist" setting
 * (default 1); the whitelist database opens at that version.
 */
public class ScanConfig {

    public void init() {
        // The context comes from AntivirusApp.getInstance().
        int whitelistVersion = AppPreferences.getInt(AntivirusApp.getInstance(), "oversea_av_whitelist", 1);
        AppLog.log("ScanConfig", "whitelist version " + whitelistVersion);
    }
}
