/*
 * Stores antivirus settings and counters in the private "antivirus" shared preferences file
 * through one process-wide instance built from the application context. Clean counts, the last log
 * scan time and a comma-separated whitelist of package-and-version entries go through that
 * instance, while the static helpers reach the same file through AntivirusApp. initScanSdk
 * prepares the scan SDK. On the first call in a process it also raises a one-time flag and hands
 * tokens to the SDK before the init, and every call runs the SDK's init.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;

import com.baidu.security.scansdk.SDKDetail;
import com.dianxinos.DXStatService.stat.TokenManager;
import com.dianxinos.DXStatService.stat.c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AntivirusPrefs {
    private static AntivirusPrefs instance = null;

    private SharedPreferences prefs = null;

    private Context context = null;

    private static AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Keeping the application context stops the singleton from holding on to whichever activity or
     * service first called getInstance.
     */
    private AntivirusPrefs(final Context context) {
        this.context = context.getApplicationContext();

        prefs = this.context.getSharedPreferences("antivirus", Context.MODE_PRIVATE);
    }

    /**
     * Once the instance exists, the context passed to later calls is ignored.
     */
    public static AntivirusPrefs getInstance(final Context context) {
        if (instance == null) {
            synchronized (AntivirusPrefs.class) {
                if (instance == null) {
                    instance = new AntivirusPrefs(context);
                }
            }
        }
        return instance;
    }

    /**
     * Gives 0 when no log scan time has been saved yet.
     */
    public long getLastLogScanTime() {
        return prefs.getLong("key_antivirus_logscan_last_time", 0);
    }

    public void setLastLogScanTime(final long time) {
        prefs.edit().putLong("key_antivirus_logscan_last_time", time).apply();
    }

    /**
     * Negative counts are ignored entirely. Otherwise the count is stored and added to the running
     * total: with a total of 5, a count of 3 stores 3 and makes the total 8, while a count of 0
     * stores 0 and leaves the total as it was.
     */
    public void setVirusCleanCount(final int virusCount) {
        if (virusCount >= 0) {

            prefs.edit().putInt("key_antivirus_virus_clean_count", virusCount)
                    .apply();

            addTotalCleanCount(virusCount);
        }
    }

    public int getTotalCleanCount() {
        return prefs.getInt("key_antivirus_virus_total_clean_count", 0);
    }

    public void addTotalCleanCount(final int virusCount) {
        if (virusCount > 0) {
            prefs.edit()
                    .putInt("key_antivirus_virus_total_clean_count",
                            getTotalCleanCount() + virusCount).apply();
        }
    }

    public synchronized String getWhiteList() {
        return prefs.getString("key_antivirus_white_list", "");
    }

    /**
     * Appends without checking for duplicates, so an entry can appear more than once; entries must
     * not contain commas because the list is split on them.
     */
    public synchronized void addToWhiteList(final String packageAndVersionCode) {
        String whiteList = getWhiteList();

        if (TextUtils.isEmpty(whiteList)) {
            whiteList = whiteList + packageAndVersionCode;
        } else {
            whiteList = whiteList + "," + packageAndVersionCode;
        }

        prefs.edit().putString("key_antivirus_white_list", whiteList).apply();
    }

    /**
     * List.remove drops only the first match, so removing "a" from "a,b,a" leaves "b,a". The
     * remaining entries are joined again without a trailing comma, and an emptied list is saved as
     * an empty string.
     */
    public synchronized void removeFromWhiteList(
            final String packageAndVersionCode) {
        String whiteList = getWhiteList();
        if (TextUtils.isEmpty(whiteList)) {
            return;
        }

        List<String> whiteListEntryList = new ArrayList<String>();
        whiteListEntryList.addAll(Arrays.asList(whiteList.split(",")));

        if (whiteListEntryList.contains(packageAndVersionCode)) {
            whiteListEntryList.remove(packageAndVersionCode);

        }

        if (whiteListEntryList.size() == 0) {
            whiteList = "";
        } else {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < whiteListEntryList.size(); i++) {
                if (i == 0) {
                    sb.append(whiteListEntryList.get(i));
                } else {
                    sb.append("," + whiteListEntryList.get(i));
                }
            }
            whiteList = sb.toString();
        }

        prefs.edit().putString("key_antivirus_white_list", whiteList).apply();
    }

    private static int getFirstUpdateFlag() {
        return AntivirusApp.getInstance().getSharedPreferences("antivirus", Context.MODE_PRIVATE)
                .getInt("first_update_antiviurs_lib", 0);
    }

    private static void setFirstUpdateFlag(int flag) {
        AntivirusApp.getInstance().getSharedPreferences("antivirus", Context.MODE_PRIVATE)
                .edit().putInt("first_update_antiviurs_lib", flag).apply();
    }

    /**
     * initialized lets the pre-init step run once per process even if the SDK init then fails.
     * sdkInit runs on every call, and any Throwable from it, errors included, makes the method
     * return false.
     */
    public synchronized static boolean initScanSdk() {
        AntivirusApp context = AntivirusApp.getInstance();
        boolean isInit = true;

        if (initialized.compareAndSet(false, true)) {
            // The flag only ever rises to 1; a value already at 1 or above is left alone.
            if (getFirstUpdateFlag() < 1) {
                setFirstUpdateFlag(1);
            }
            SDKDetail.setXTokenAndLcPreSdkInit(context, TokenManager.getToken(context),
                    c.a(context));
        }

        try {
            SDKDetail.sdkInit(context);
        } catch (Throwable e) {
            isInit = false;
        }

        return isInit;
    }

}
