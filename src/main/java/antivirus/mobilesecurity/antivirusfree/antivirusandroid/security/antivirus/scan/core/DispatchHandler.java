/*
 * Forwards a ResultDispatcher's messages to its weakly held ScanObserver on the looper of the
 * thread that built the handler: code 10 passes one handled model, with success when arg1 is 0, 11
 * marks the app jobs drained, and 12 marks all work done.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.core;

import android.os.Handler;
import android.os.Message;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.VirusModel;

class DispatchHandler extends Handler {

    final ResultDispatcher dispatcher;

    DispatchHandler(ResultDispatcher d) {
        dispatcher = d;
    }

    @Override
    public void handleMessage(Message msg) {
        // If the observer has been collected, each message is still consumed but goes nowhere.
        ScanObserver l = dispatcher.listener.get();
        switch (msg.what) {
            case 10:
                VirusModel vm = (VirusModel) msg.obj;
                if (l != null) {
                    boolean suc = msg.arg1 == 0;
                    l.onVirusFound(vm, suc);
                }
                break;

            //应用结果分发完成
            case 11:
                if (l != null) {
                    l.onQueueDrained();
                }
                break;
            //所有结果皆分发完成
            case 12:
                if (l != null) {
                    l.onScanDone();
                }
                break;
        }
    }
}
