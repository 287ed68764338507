/*
 * Turns a list of scan results into cleanup tasks, runs them on one new background thread, and
 * reports to a ScanObserver through DispatchHandler. The results are sorted by type. Type 6
 * becomes a ResumeWaitTask in appJobs, and types 5, 4 and 7 become tasks in itemJobs. The thread
 * runs all app jobs first and posts each outcome. It then posts code 11, runs the item jobs and
 * posts code 12.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.core;

import android.os.Handler;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.task.ClipboardClearTask;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.task.LogCleanTask;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.task.PermissionTask;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.task.ResumeWaitTask;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.task.Task;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.AppModel;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.LogModel;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.VirusModel;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/*
 * 按类型排序扫描结果，在后台线程依次执行对应的处理任务，
 * 并通过主线程Handler把结果回调给监听者
 */
public class ResultDispatcher {

    /**
     * Weak, so the dispatcher does not keep the observer alive; once it is collected, dispatch()
     * does nothing and any messages already posted are dropped.
     */
    final WeakReference<ScanObserver> listener;
    /**
     * Filled in dispatch() before the thread starts, then drained only by that thread.
     */
    Queue<ResumeWaitTask> appJobs = new LinkedList<ResumeWaitTask>();
    Queue<Task> itemJobs = new LinkedList<Task>();
    Handler handler = new DispatchHandler(this);
    private final List<VirusModel> models;

    public ResultDispatcher(ScanObserver l, List<VirusModel> data) {
        listener = new WeakReference<ScanObserver>(l);
        models = data;
    }

    public void dispatch() {
        // A null list or a collected observer returns without posting anything, so onScanDone
        // never fires.
        if (models == null || listener.get() == null)
            return;
        if (models.size() == 0) {
            handler.sendMessage(handler.obtainMessage(12));
            return;
        }

		/*按类型降序排列*/

        Collections.sort(models, new ModelComparator());

        // Because of the sort, itemJobs runs type 7 tasks, then 5, then 4; any other type gets no
        // task.
        for (VirusModel vm : models) {
            if (vm.getType() == 6) {
                AppModel am = (AppModel) vm;
                ResumeWaitTask task = new ResumeWaitTask(am);
                appJobs.add(task);
            } else if (vm.getType() == 5) {
                LogModel lm = (LogModel) vm;
                LogCleanTask task = new LogCleanTask(lm.getLogs(), 2);
                itemJobs.add(task);

            } else if (vm.getType() == 4) {
                ClipboardClearTask task = new ClipboardClearTask();
                itemJobs.add(task);
            } else if (vm.getType() == 7) {
                PermissionTask pt = new PermissionTask(11);
                itemJobs.add(pt);
            }
        }

        new Thread() {
            public void run() {
				/*应用扫描结果通知*/
                ResumeWaitTask wt = appJobs.poll();
                boolean suc = false;
                while (wt != null) {
                    // arg1 is 0 on success and -1 on failure, which DispatchHandler turns back
                    // into a boolean.
                    suc = wt.execute();
                    handler.sendMessage(
                            handler.obtainMessage(10, suc ? 0 : -1, 0, wt.getAppModel())
                    );
                    wt = appJobs.poll();
                }

                handler.sendEmptyMessage(11);

				/*日志、剪贴板等清理*/
                Task it = itemJobs.poll();
                // Item task results are ignored; only the final code 12 is reported.
                while (it != null) {
                    it.execute();
                    it = itemJobs.poll();
                }
                handler.sendEmptyMessage(12);

            }
        }.start();

    }

}
