/*
 * Drives the scan's progress display. startScan creates the scanner with a callback adapter bound
 * to this presenter, loads the installed apps and animates toward 63. animateProgress only moves
 * forward and replaces any running animation. Each frame pushes the value and an app label to the
 * view. The view field is shared with the adapter, which checks it for null; detach clears it and
 * cancels the scanner and the animation.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.AppInfoManager;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.appinfo.InstalledApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.BaseView;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.core.ScanManager;

import java.util.List;

public class VirusScanPresenter implements ScanLifecycle {
    private ScanManager scanner;
    List<InstalledApp> apps;
    ScanResultView view;
    private ValueAnimator progressAnimator;
    float progress;

    @Override
    public void attach(BaseView view) {
        setView((ScanResultView) view);
    }

    public void startScan() {
        scanner = new ScanManager(new ScanCallbackAdapter(this));
        scanner.start(true);
        apps = AppInfoManager.getInstalledApps();
        animateProgress(63, null);
    }

    final void animateProgress(float target, AnimatorListenerAdapter animatorListenerAdapter) {
        // The comparison uses the live mid-animation value: at 40 while heading for 63, a target
        // of 50 replaces that run with 40 to 50, and a target of 30 is dropped.
        if (view != null && target > progress) {
            if (progressAnimator != null && progressAnimator.isStarted()) {
                // Removing the update listeners before cancelling stops the old animation from
                // writing progress or titles.
                progressAnimator.removeAllUpdateListeners();
                progressAnimator.cancel();
            }
            progressAnimator = ValueAnimator.ofFloat(progress, target);
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    if (view != null) {
                        view.setProgress(progress);
                        // The line names the app at the progress's share of the installed list.
                        if (apps != null && !apps.isEmpty()) {
                            // With 40 apps at progress 63.5, 63.5*40/100 = 25.4 gives index 25; at
                            // 100 the min clamps 40 to 39.
                            int index = Math.min((int) (progress * apps.size() / 100), apps.size() - 1);
                            view.setTitle(apps.get(index).getLabel());
                        }
                    }
                }
            });
            progressAnimator.setInterpolator(new LinearInterpolator());
            // The final run to 100 takes 2 s, and every other run takes 5 s whatever its distance.
            long duration = target == 100 ? 2000 : 5000;
            progressAnimator.setDuration(duration);
            if (animatorListenerAdapter != null) {
                progressAnimator.addListener(animatorListenerAdapter);
            }
            progressAnimator.start();
        }
    }

    public void setView(ScanResultView view) {
        this.view = view;
    }

    @Override
    public void detach() {
        if (progressAnimator != null) {
            progressAnimator.removeAllUpdateListeners();
        }
        view = null;
        if (scanner != null) {
            scanner.cancel();
        }
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }
}
