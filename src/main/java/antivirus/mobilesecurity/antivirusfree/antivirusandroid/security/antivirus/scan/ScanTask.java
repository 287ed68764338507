/*
 * Base for a scan job run on a worker thread. run posts a prepare message, starts the SDK, then
 * starts a cloud scan over the subclass's getScanTargets. The engine callback reports scan start
 * and progress straight to the listener. It passes each result graded neither safe nor unknown to
 * the subclass's convertResult, then posts found threats and a final finish message to a
 * main-looper handler. The handler delivers resultList to onScanFinished at most once. cancel sets
 * a flag checked before the scan starts and asks a running engine to stop.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.prefs.AntivirusPrefs;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.cache.ScanResultEntry;

import com.baidu.security.scansdk.cloudscan.CloudScanEngine;
import com.baidu.security.scansdk.localscan.LocalScanEngineConstant.RiskGrade;
import com.baidu.security.scansdk.model.FileScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs a cloud scan over the scan targets and reports progress and results to the listener
 * on the main thread.
 */
public abstract class ScanTask implements Runnable {

    /**
     * Message codes for the main-thread handler; MSG_CANCELLED is accepted but does nothing.
     */
    private static final int MSG_PREPARE = 17;
    private static final int MSG_THREAT_FOUND = 34;
    private static final int MSG_FINISHED = 51;
    private static final int MSG_CANCELLED = 85;

    protected final Context context;

    private final int scanType;
    // is this task started?
    private volatile boolean started = false;
    // is this task cancelled?
    private volatile boolean cancelled = false;

    /**
     * Filled by subclasses in convertResult on the engine's callback thread, and handed as a whole
     * to onScanFinished.
     */
    List<ScanResultEntry> resultList = new ArrayList<ScanResultEntry>();

    private CloudScanEngine engine;

    ScanListener listener;

    /**
     * Written by getScanTargets and read by convertResult to map an apk path back to its package.
     */
    HashMap<String, String>  pathToPackage = new HashMap<String, String>();

    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PREPARE:
                    if (listener != null) {
                        listener.onPrepare();
                    }
                    break;
                case MSG_THREAT_FOUND:
                    if (listener != null && msg.obj != null) {
                        listener.onThreatFound((ScanResultEntry)msg.obj);
                    }
                    break;
                case MSG_FINISHED:
                    // A second MSG_FINISHED is ignored. The flag is set even when no listener was
                    // attached, so a listener set later never receives these results.
                    if (!resultsDelivered) {
                        if (listener != null) {
                            log("handleMessage() called with: mResultList = [" + resultList + "]");
                            listener.onScanFinished(resultList);
                        }
                    }
                    resultsDelivered = true;
                    break;

                case MSG_CANCELLED:
                    break;
                default: break;
            }
        }
    };

    volatile boolean scanFinished;
    boolean resultsDelivered;
    String statusMessage;

    public ScanTask(int st, Context context) {
        this.context = context;
        scanType = st;
    }

    @Override
    public void run() {
        handler.sendEmptyMessage(MSG_PREPARE);

        // If the SDK fails to start, or cancel came first, finish is posted at once, so the
        // listener still gets onScanFinished with the list still empty.
        if (!initEngine() || cancelled) {
            handler.sendEmptyMessage(MSG_FINISHED);

            return;
        }

        // scan
        engine = new CloudScanEngine(AntivirusApp.getInstance(), new ScanResultCallback() {
            private int totalCount;

            @Override
            public int onStart(int totalPackage) {
                if (listener != null) {
                    listener.onScanStateChanged(true);
                }

                // scanFinished is false while scanning, which tells cancel that cancelScan is
                // still worth calling.
                scanFinished = false;
                totalCount = totalPackage;
                statusMessage = "云扫描扫描开始：个数为：" + totalPackage + "\n";
                log(statusMessage);

                return 0;
            }

            @Override
            public int onProgress(int current, int total) {
                statusMessage = "云扫描现在正在扫描：" + current + "--" + total + " : " + totalCount;
                log(statusMessage);

                if (listener != null) {
                    listener.onProgress(current, total, totalCount);
                }
                return 0;
            }

            @Override
            public void onScanResults(int status, List<FileScanResult> detailsList, int errcode) {
                scanFinished = true;

                // Only the log message depends on the status: 3 is success, 2 is cancelled and
                // anything else is failure. Results are processed the same way in every case.
                if (status == 3) {
                    statusMessage = "云扫描扫描成功";
                } else if (status == 2) {
                    statusMessage = "云扫描取消了";
                } else {
                    statusMessage = "云扫描失败了：messCode：" + errcode;
                }
                log(statusMessage);

                int badCount = 0;
                int unkownCount = 0;

                if (detailsList != null) {
                    for (FileScanResult scanResult : detailsList) {
                        // Every graded-bad result is counted in badCount, even when convertResult
                        // returns null and nothing is posted.
                        if (scanResult.riskGrade.equals(RiskGrade.SAFE) || scanResult.riskGrade.equals(RiskGrade.UNKNOWN)) {
                            if (scanResult.riskGrade.equals(RiskGrade.UNKNOWN)) {
                                unkownCount++;
                                log("云扫描未知：" + scanResult);
                            }
                        } else {
                            badCount++;
                            log("云扫描发现病毒：" + scanResult.toString());
                            ScanResultEntry bdScanResult = convertResult(scanResult);
                            if (bdScanResult != null) {
                                Message.obtain(handler, MSG_THREAT_FOUND, bdScanResult).sendToTarget();
                            }
                        }
                    }
                }
                statusMessage = "云扫描发现病毒" + badCount + "个,未知" + unkownCount + "个\n";
                log(statusMessage);

                // This is posted after all threat messages, so the main looper delivers every
                // onThreatFound before onScanFinished.
                handler.sendEmptyMessage(MSG_FINISHED);
                log("云扫描结束");
            }
        });
        engine.setConnectTimeout(20000);
        engine.setReadTimeout(20000);
        // getScanTargets runs here, on the worker thread, before scan starts, so pathToPackage is
        // filled before any result needs it.
        engine.scan(getScanTargets(), false);
    }

    public synchronized void setListener(ScanListener scanListener) {
        this.listener = scanListener;
    }

    /**
     * ScanQueue calls this method, and the flag makes repeated calls do nothing. cancelScan is
     * requested only when the engine exists and has not yet reported results.
     */
    synchronized void cancel() {
        if (!cancelled) {
            cancelled = true;
            if (engine != null && !scanFinished) {
                engine.cancelScan();
            }
        }
    }

    private boolean initEngine() {
        // The start time serves only the timing written to the log.
        long begin = System.currentTimeMillis();
        boolean result = AntivirusPrefs.initScanSdk();
        if (result) {
            log("init time=" + (System.currentTimeMillis() - begin));
        } else {
            log("==================  init engine failed======================");
        }
        return result;
    }

    protected abstract ScanResultEntry convertResult(FileScanResult bdScanResult);

    protected abstract List<String> getScanTargets();

    static void log(String msg) {
    }
}
