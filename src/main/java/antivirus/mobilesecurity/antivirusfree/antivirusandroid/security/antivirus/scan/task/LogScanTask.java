/*
 * Collects paths of ".log" files under external storage and sends the list in end event 101, after
 * start event 102. The search is skipped when the last log scan is at most two hours old, when
 * com.dianxinos.library.j.e.a() returns false, or when "virus_log" is whitelisted; the list is
 * sent in every case. The controller kept from startScan lets the recursive walk stop on cancel.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task;

import android.os.Environment;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.prefs.AntivirusPrefs;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.control.ScanController;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.whitelist.ScanWhitelist;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 日志扫描任务
 *
 */
public class LogScanTask extends AbstractScanTask {

    private ScanController controller;
    private List<String> logPaths = new ArrayList<String>();

    @Override
    public void startScan(ScanController controller) {
        this.controller = controller;
        dispatch(102, 0, 0, null);
        if (isRecentlyScanned() || !com.dianxinos.library.j.e.a()) {
            // 无需扫描
        } else if (ScanWhitelist.getInstance().isIgnored("virus_log")) {
            // 日志已在白名单中
        } else {
            findLogs();
        }
        dispatch(101, 0, 0, logPaths);
    }

    private boolean isRecentlyScanned() {
        long lastScanTime = AntivirusPrefs.getInstance(AntivirusApp.getInstance()).getLastLogScanTime();
        // Two hours is 7,200,000 ms; a last scan 90 minutes ago gives 5,400,000, inside the
        // window, so the search is skipped.
        return System.currentTimeMillis() - lastScanTime <= 1000 * 60 * 60 * 2;
    }

    private void findLogs() {
        File file = Environment.getExternalStorageDirectory();
        scanFile(file, 0);
    }

    private void scanFile(File file, int level) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File subFile : files) {
                // break ends only this directory's loop; each enclosing call checks isCancelled
                // again on its next entry and stops too.
                if ((null != controller) && controller.isCancelled()) {
                    break;
                }
                if (subFile.isDirectory()) {
                    // The root is level 0 and subdirectories are entered only while level is below
                    // 5, so files at most six levels below the storage root are collected.
                    if (level < 5) {
                        scanFile(subFile, level + 1);
                    }
                    continue;
                }
                String path = subFile.getAbsolutePath();
                if (path.endsWith(".log")) {
                    logPaths.add(subFile.getAbsolutePath());
                }
            }
        }

    }

}
