/*
 * Cleans detected items in two ways. A list goes through a ResultDispatcher with cleanCallback as
 * its observer, and its onScanDone tells the attached listener that cleaning is done. A single
 * item is mapped by its type to a log, clipboard or permission task, which is executed with no
 * callback to the view. setView and detachView manage the listener, and the callback null-checks
 * it so completion can arrive after detach.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import android.util.Log;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.task.ClipboardClearTask;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.task.LogCleanTask;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.task.PermissionTask;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.core.ResultDispatcher;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.core.ScanObserver;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.LogModel;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.VirusModel;

import java.util.List;

public class VirusCleanPresenter implements VirusCleanContract {
     /**
      * Set by setView and nulled by detachView; it is read only from cleanCallback.
      */
     VirusCleanListener view;

    @Override
    public void cleanVirusList(List<VirusModel> models) {
        new ResultDispatcher(cleanCallback, models).dispatch();
    }

    @Override
    public void cleanVirus(VirusModel model) {
        handleVirus(model);
    }

    // Type 5: logs, type 4: clipboard, type 7: permissions
    private void handleVirus(VirusModel virusModel) {
        // Types other than 5, 4 and 7 are silently ignored. Type 5 must be a LogModel, or the cast
        // throws ClassCastException.
        if (virusModel.getType() == 5) {
            LogModel logModel = (LogModel) virusModel;
            LogCleanTask task = new LogCleanTask(logModel.getLogs(), 1);
            task.execute();
        } else if (virusModel.getType() == 4) {
            ClipboardClearTask task = new ClipboardClearTask();
            task.execute();
        } else if (virusModel.getType() == 7) {
            PermissionTask task = new PermissionTask(11);
            task.execute();
        }
    }

    @Override
    public void setView(VirusCleanListener view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Only onScanDone reaches the view; onVirusFound just logs each success flag, and
     * onQueueDrained does nothing.
     */
    private ScanObserver cleanCallback = new ScanObserver() {
        @Override
        public void onVirusFound(VirusModel model, boolean success) {
            Log.i("ApkCleanTask", "onHandledVirus" + success);
        }

        @Override
        public void onQueueDrained() {

        }

        @Override
        public void onScanDone() {
            // The null check covers a dispatch that finishes after detachView has cleared the
            // listener.
            if (view != null) {
                view.onCleanDone();
            }
        }
    };


}
