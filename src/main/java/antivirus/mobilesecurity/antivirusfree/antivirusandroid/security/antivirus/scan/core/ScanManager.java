/*
 * Runs one scan made up of virus, log and clipboard scans plus a real-time protection check,
 * collecting results for a ScanReporter. start() builds the four tasks, and each task's events are
 * forwarded as Messages to ResultHandler. ResultHandler turns the events into models, classifies
 * them and sorts them into threats or other results. The virus, log and clipboard tasks each end
 * by sending a done code. Once all three have, TimeoutCheck waits until at least four seconds have
 * passed since start and then finish() hands over the lists. cancel() stops the runner and
 * finishes at once, and skipped tasks still post their done codes through the reject handler.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.core;

import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SparseArrayCompat;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.ProtectionStatus;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.prefs.AntivirusPrefs;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task.ClipboardScanTask;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task.EventSink;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task.LogScanTask;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task.RealTimeScanTask;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task.AbstractScanTask;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.task.ThreadedScanTask;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.AppModel;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.ClipModel;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.LogModel;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.ProtectModel;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.VirusModel;

import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.RiskGrade;

import java.util.ArrayList;
import java.util.List;

public class ScanManager {

    private TaskRunner taskRunner;

    /**
     * Holds category 1 results; category 2 results go to otherResults, and results of any other
     * category are kept in neither list.
     */
    private List<VirusModel> threats = new ArrayList<VirusModel>();
    private List<VirusModel> otherResults = new ArrayList<VirusModel>();
    /**
     * Counts done codes 201, 101 and 301; the protection task's events never add to it.
     */
    private int finishedCount = 0;

    /**
     * Set to null by finish(), after which no reporter callback fires, including on a later
     * start().
     */
    ScanReporter reporter;

    /**
     * Built with no Looper, so handleMessage runs on the looper of the thread that constructs
     * ScanManager.
     */
    Handler handler = new ResultHandler();
    Runnable timeoutCheck = new TimeoutCheck();

    /**
     * Volatile because cancel() may set it from another thread while TimeoutCheck reads it on the
     * handler thread.
     */
    volatile boolean cancelled;
    long startTime;
    /**
     * Set at the third done report and updated on each TimeoutCheck run.
     */
    long durationMs;

    public ScanManager(ScanReporter reporter) {
        this.reporter = reporter;
    }

    public void start(boolean protect) {
        // reset() runs before the new tasks exist, so no result from the previous scan mixes into
        // this one.
        reset();
        startTime = System.currentTimeMillis();
        notifyStarted();

        // Each scan gets a fresh runner, so an earlier cancel does not carry over through its
        // controller.
        taskRunner = new TaskRunner();

        ThreadedScanTask vt = new ThreadedScanTask(1);
        LogScanTask lt = new LogScanTask();
        ClipboardScanTask st = new ClipboardScanTask();

        RealTimeScanTask pt = new RealTimeScanTask();
        pt.setEnabled(protect);

        attachVirusTask(vt);
        attachLogTask(lt);
        attachClipTask(st);
        attachProtectTask(pt);

        // The reject handler is set before start(), since the worker thread reads it whenever a
        // task is skipped.
        setSkipHandler();

        // Enqueue order does not decide run order: the priority queue runs the task with the
        // longest timeout first.
        taskRunner.enqueue(st);
        taskRunner.enqueue(lt);
        taskRunner.enqueue(vt);
        taskRunner.enqueue(pt);

        taskRunner.start();

        // Protection status is initialized once, before this scan's start is stored as the last
        // scan time.
        if (!ProtectionStatus.isInitialized(AntivirusApp.getInstance())) {
            ProtectionStatus.initialize(AntivirusApp.getInstance());
        }

        ProtectionStatus.setLastScanTime(AntivirusApp.getInstance(), System.currentTimeMillis());
    }

    private void attachProtectTask(RealTimeScanTask pt) {
        // Posts each event unchanged as a Message, moving it from the task's thread to
        // ResultHandler; the other three attach methods do the same.
        pt.setListener(new EventSink() {
            @Override
            public void onEvent(int eventId, int arg1, int arg2, Object data) {
                handler.sendMessage(handler.obtainMessage(eventId, arg1, arg2, data));
            }
        });
    }

    private void notifyStarted() {
        if (reporter != null) {
            reporter.onScanStarted();
        }
    }

    private void setSkipHandler() {
        // Runs on the runner's worker thread and posts the same done codes a finished task would,
        // with empty lists, so finishedCount can still reach 3. A skipped RealTimeScanTask posts
        // nothing.
        taskRunner.setRejectHandler(new RejectHandler() {
            @Override
            public void onTaskRejected(AbstractScanTask st) {
                if (st != null) {
                    if (st instanceof ThreadedScanTask) {
                        log("Antivirus扫描跳过");
                        Message msg = handler.obtainMessage();
                        msg.what = 201;
                        msg.obj = new ArrayList<VirusModel>();
                        handler.sendMessage(msg);
                    } else if (st instanceof LogScanTask) {
                        log("Log扫描跳过");
                        Message msg = handler.obtainMessage();
                        msg.what = 101;
                        msg.obj = new ArrayList<VirusModel>();
                        handler.sendMessage(msg);
                    } else if (st instanceof ClipboardScanTask) {
                        log("Clip扫描跳过");
                        Message msg = handler.obtainMessage();
                        msg.what = 301;
                        handler.sendMessage(msg);
                    }
                }
            }
        });
    }

    private void reset() {
        finishedCount = 0;
        threats.clear();
        otherResults.clear();
        cancelled = false;
        AntivirusPrefs.getInstance(AntivirusApp.getInstance()).setVirusCleanCount(0);
    }

    private void attachClipTask(ClipboardScanTask st) {
        st.setListener(new EventSink() {
            @Override
            public void onEvent(int eventId, int arg1, int arg2, Object data) {
                handler.sendMessage(handler.obtainMessage(eventId, arg1, arg2, data));
            }
        });
    }

    private void attachLogTask(LogScanTask lt) {
        lt.setListener(new EventSink() {
            @Override
            public void onEvent(int eventId, int arg1, int arg2, Object data) {
                handler.sendMessage(handler.obtainMessage(eventId, arg1, arg2, data));
            }
        });
    }

    private void attachVirusTask(ThreadedScanTask vt) {
        vt.setListener(new EventSink() {
            @Override
            public void onEvent(int eventId, int arg1, int arg2, Object data) {
                handler.sendMessage(handler.obtainMessage(eventId, arg1, arg2, data));
            }
        });
    }

    /**
     * Synchronized with onTaskDone. It reports otherResults as a batch, then a map with key 1 for
     * threats and key 2 for other results. Each list is a copy, so a later reset() does not empty
     * what was delivered. Nulling reporter makes a second call a no-op, such as a TimeoutCheck run
     * after cancel().
     */
    synchronized final void finish() {
        if (reporter != null) {
            reporter.onBatchAdded(otherResults);
            SparseArrayCompat<ArrayList<VirusModel>> categorized = new SparseArrayCompat<ArrayList<VirusModel>>();
            categorized.put(1, new ArrayList<VirusModel>(threats));
            categorized.put(2, new ArrayList<VirusModel>(otherResults));
            reporter.onResultsReady(categorized);
        }
        reporter = null;
    }

    public void cancel() {
        // Only the first call acts, and the results gathered so far are handed over at once,
        // without the four-second wait.
        if (!cancelled) {
            cancelled = true;

            if (taskRunner != null) {
                taskRunner.cancel();
            }
            finish();
        }
    }

    private void addResult(final VirusModel vm) {
        // Category 2 joins otherResults and category 1 joins threats, but the reporter hears about
        // a model of any category.
        if (vm.getCategory() == 2) {
            otherResults.add(vm);
        } else if (vm.getCategory() == 1) {
            threats.add(vm);
        }
        if (reporter != null) {
            reporter.onVirusAdded(vm);
        }
    }

    synchronized final void onTaskDone() {
        finishedCount++;
        // At 3, the virus, log and clipboard tasks are all done and TimeoutCheck delays finish();
        // at 2, the reporter gets the current count of category 2 results.
        if (finishedCount == 3) {
            durationMs = System.currentTimeMillis() - startTime;
            log("扫描时长＝" + ((float) durationMs / 1000));

            handler.post(timeoutCheck);
        } else if (finishedCount == 2) {
            if (reporter != null) {
                reporter.onOtherCount(otherResults.size());
            }
        }
    }

    private static void log(String text) {
    }

    private void classify(VirusModel vm) {
        // High risk means category 2 and preselected means category 1, but types 5 and 7 are
        // always preselected, whatever their category.
        vm.setHighRisk(vm.getCategory() == 2);
        vm.setSelected(vm.getCategory() == 1);
        switch (vm.getType()) {
            case 5:
            case 7:
                vm.setSelected(true);
                break;
            default:
                break;
        }
    }

    private class ResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 201:
                    onTaskDone();
                    log("病毒扫描完成");
                    break;
                // Progress moves in blocks of 50 items: total and the zero-based index arg2 plus
                // one are both rounded up to whole blocks. Example: total 120 gives 3 blocks, and
                // arg2 59 gives 60, which is block 2, so progress is 2 * 100 / 3 = 66.
                case 203:
                    if (reporter != null) {
                        int total = (Integer) msg.obj;
                        int per = 50;
                        int taskTotal = total / per;
                        if (total % per > 0) {
                            taskTotal += 1;
                        }

                        int taskCurrent = (msg.arg2 + 1) / per;
                        if ((msg.arg2 + 1) % per > 0) {
                            taskCurrent += 1;
                        }

                        int progress = taskCurrent * 100 / taskTotal;
                        reporter.onProgress(progress);
                    }
                    break;
                case 204:
                    ScanResultEntry result = (ScanResultEntry) msg.obj;
                    log("发现病毒 risk=" + result.getRiskGrade());
                    AppModel vm = new AppModel();
                    // MALICIOUS maps to category 1 and HIGH_RISK to 2; any other grade leaves the
                    // model's default category.
                    if (result.getRiskGrade() == RiskGrade.MALICIOUS) {
                        vm.setCategory(1);
                    } else if (result.getRiskGrade() == RiskGrade.HIGH_RISK) {
                        vm.setCategory(2);
                    }
                    vm.setScanResult(result);

                    classify(vm);
                    addResult(vm);
                    break;
                // An empty list, such as one from a skipped log task, adds no model but still
                // counts the task as done.
                case 101:
                    List logs = (List) msg.obj;
                    //有结果
                    if (logs.size() > 0) {
                        LogModel lm = new LogModel();
                        lm.setLogs(logs);
                        classify(lm);
                        addResult(lm);
                    }
                    log("LOG扫描完成");
                    onTaskDone();
                    break;
                // 300 carries the clipboard text that was found and adds a result; only 301 marks
                // the clipboard task done.
                case 300:
                    String clipText = (String) msg.obj;
                    ClipModel cm = new ClipModel();
                    cm.setContent(clipText);

                    classify(cm);
                    addResult(cm);

                    log("clipText=" + clipText);
                    break;
                case 301:
                    log("Clip扫描完成");
                    onTaskDone();
                    break;
                // Protection results are classified and added like the others, but they never
                // count toward finishedCount.
                case 501:
                    List<ProtectModel> protects = (List<ProtectModel>) msg.obj;
                    if (protects.size() > 0) {
                        for (ProtectModel pm : protects) {
                            classify(pm);
                            addResult(pm);

                            log("protect=" + pm.getProtectionLevel());
                        }
                    }
                    break;
            }
        }
    }

    /*timeoutCheck runnable*/
    private class TimeoutCheck implements Runnable {
        @Override
        public void run() {
            // After a cancel, finish() runs at once; if cancel() already finished, the null
            // reporter makes this call a no-op.
            if (cancelled) {
                finish();
                return;
            }
            durationMs = System.currentTimeMillis() - startTime;

            // Rechecks every 100 ms until 4000 ms have passed since start(), so results are never
            // handed over sooner. Example: done at 2500 ms leads to 15 more checks, the last of
            // which calls finish().
            if (durationMs < 4000l) {
                handler.postDelayed(timeoutCheck, 100L);
            } else {
                finish();
            }
        }
    }
}
