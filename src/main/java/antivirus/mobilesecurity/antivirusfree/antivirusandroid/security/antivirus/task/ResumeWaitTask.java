/*
 * Starts uninstalling the package of a scan result and blocks the calling thread until an activity
 * of the app resumes, then reports whether the package is gone. A lifecycle callback sets
 * hasResumed and signals the condition under the same lock the waiting thread uses, which passes
 * the wake-up from one thread to the other.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.task;

import android.app.Activity;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.ActivityCallbacks;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.AppModel;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.AppInfoUtils;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ResumeWaitTask extends BaseTask {

    private final AppModel appModel;

    ReentrantLock lock;
    Condition resumed;
    boolean hasResumed;

    public ResumeWaitTask(final AppModel appModel) {
        this.appModel = appModel;

        lock = new ReentrantLock();
        resumed = lock.newCondition();
    }

    public AppModel getAppModel() {
        return appModel;
    }

    @Override
    public boolean execute() {
        // Event 400 hands the model to the sink before the uninstall starts; with no sink set the
        // event is skipped.
        if (eventSink != null) {
            eventSink.onEvent(400, 0, 0, appModel);
        }

        AppInfoUtils.startUninstall(AntivirusApp.getInstance(), appModel.getScanResult().getPackageName(), true);

        AntivirusApp.getInstance().registerActivityLifecycleCallbacks(lifecycleCallback);

        // Block until any activity of the app is resumed again, even one that came before the lock
        lock.lock();
        try {
            // Activity callbacks arrive on the main thread, so execute must run on another thread
            // or this wait never ends.
            while (!hasResumed) {
                resumed.await();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and falls through to the installed check.
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        return !AppInfoUtils.isInstalled(AntivirusApp.getInstance(), appModel.getScanResult().getPackageName());
    }

    ActivityCallbacks lifecycleCallback = new ActivityCallbacks() {

        @Override
        public void onActivityResumed(Activity activity) {
            // Unregisters on the first resume, so later resumes do nothing; hasResumed is never
            // reset, so a second execute would not wait.
            AntivirusApp.getInstance().unregisterActivityLifecycleCallbacks(lifecycleCallback);

            lock.lock();
            hasResumed = true;
            resumed.signal();
            lock.unlock();
        }
    };
}
