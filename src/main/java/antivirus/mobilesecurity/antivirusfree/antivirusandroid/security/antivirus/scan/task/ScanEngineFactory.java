/*
 * Maps a task type number to a ScanTask worker; only type 1 is supported, creating an
 * InstalledAppScanTask bound to the application instance, and any other type yields null.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.InstalledAppScanTask;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.ScanTask;

/**
 * 扫描引擎创建器
 *
 */
public class ScanEngineFactory {

    /**
     * 创建ScanTask
     *
     * @param type 任务类型
     * @return 任务实例，类型不支持时返回null
     */
    public static ScanTask create(int type) {
        ScanTask target = null;
        switch (type) {
            case 1:
                // The type value is also passed into the task's constructor.
                target = new InstalledAppScanTask(type, AntivirusApp.getInstance());
                break;
            default:
                target = null;
                break;
        }
        return target;
    }
}
