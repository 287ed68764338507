/*
 * Runs the virus scan screen. After the first layout, the scan circle grows in after a delay; the
 * presenter then starts the scan while a ripple and a rotating sweep loop. Each reported finding
 * flies a small icon from the circle to the virus or risk counter and bumps its count. When
 * results arrive, the screen fades out and the circle shrinks. A clean-result or scan-result page
 * is then added to the activity, and this fragment removes itself. The scanning flag, cleared by
 * setResults, decides whether back opens the cancel dialog.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.BaseFragment;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.MainActivity;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.CancelDialog;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.StatsTracker;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.ActionBarUtils;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.stats.StatsReporter;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.security.antivirus.scan.result.VirusModel;

import com.transitionseverywhere.Fade;
import com.transitionseverywhere.PatternPathMotion;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.utils.AnimatorUtils;
import com.transitionseverywhere.utils.PointFProperty;
import com.transitionseverywhere.utils.ViewGroupOverlayUtils;

import java.util.ArrayList;

public class VirusScanFragment extends BaseFragment implements ScanResultView {

    View rippleView;
    TextView virusCountView;
    TextView riskCountView;
    ImageView virusIconView;
    ImageView riskIconView;
    ViewGroup scanCircleContainer;
    /**
     * Created in onCreate with this fragment as its view, so it lives across view hierarchies;
     * onDestroyView detaches it.
     */
    VirusScanPresenter presenter;
    private View scanSweepView;
    private TextView scanningAppView;
    private TextView progressView;
    CancelDialog cancelDialog;
    /**
     * Kept so setResults can cancel the endlessly repeating ripple before the exit fade.
     */
    AnimatorSet rippleAnimatorSet;
    private ViewGroup scanViewContainer;
    /**
     * True from creation until setResults runs; handleBackPress reads it to decide whether back
     * opens the cancel dialog.
     */
    private boolean scanning = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter only animates once startScan runs, and startScan waits for the entry
        // animation, so the widgets exist by the time it calls back.
        presenter = new VirusScanPresenter();
        presenter.setView(this);
        StatsTracker.getInstance(AntivirusApp.getInstance()).logEvent("virus_scan", "scan_page_show", 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_virus_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        scanViewContainer = view.findViewById(R.id.scanViewContainer);
        scanCircleContainer = view.findViewById(R.id.scanCircleContainer);
        scanSweepView = view.findViewById(R.id.scanSweep);
        scanningAppView = view.findViewById(R.id.scanningApp);
        progressView = view.findViewById(R.id.scanProgress);
        rippleView = view.findViewById(R.id.rippleOne);

        virusCountView = view.findViewById(R.id.virusResultView);
        riskCountView = view.findViewById(R.id.riskResultView);
        virusIconView = view.findViewById(R.id.iconVirus);
        riskIconView = view.findViewById(R.id.iconRisk);
        // The counter icons start disabled, and each is enabled when the first flying icon of its
        // kind lands.
        virusIconView.setEnabled(false);
        riskIconView.setEnabled(false);

        // The counters start at zero with the gray strings, and the circle starts at scale 0 so
        // the entry animation can grow it.
        scanningAppView.setText(getString(R.string.antivirus_scan_prepare_summary_default));
        virusCountView.setText(Html.fromHtml(getString(R.string.malware_count_gray, 0)));
        riskCountView.setText(Html.fromHtml(getString(R.string.high_risk_count_gray, 0)));
        scanCircleContainer.setScaleX(0);
        scanCircleContainer.setScaleY(0);
        // Waits for the first pre-draw so the views are laid out before animating; the listener
        // removes itself, so this runs once.
        rippleView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rippleView.getViewTreeObserver().removeOnPreDrawListener(this);
                PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0, 1);
                PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0, 1);
                final ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(scanCircleContainer, scaleX, scaleY);
                objectAnimator.setDuration(500);

                // add delay
                ValueAnimator delayAnim = ValueAnimator.ofFloat(0f, 1f);
                // The empty 700 ms animator only delays the 500 ms grow, so the scan starts about
                // 1.2 s after the first draw.
                delayAnim.setDuration(700);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playSequentially(delayAnim, objectAnimator);
                animatorSet.addListener(getAnimatorListener());
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The scan, the ripple and the sweep start only once the whole entry set
                        // has ended.
                        presenter.startScan();
                        startRippleAnimation();
                        startScanSweep();
                    }
                });
                animatorSet.start();
                // Returning true lets this first frame draw.
                return true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching nulls the presenter's view, so callbacks still in flight stop reaching the
        // widgets that are nulled below.
        presenter.detach();
        rippleView = null;
        scanSweepView = null;
        progressView = null;
        scanningAppView = null;
        riskCountView = null;
        virusCountView = null;
        riskIconView = null;
        virusIconView = null;
        scanCircleContainer = null;
        scanViewContainer = null;
    }

    /**
     * Turns the sweep once per second, linearly, repeating forever; no reference to the animator
     * is kept.
     */
    final void startScanSweep() {
        // If the view has already been destroyed, the null sweep is logged as an exception instead
        // of throwing.
        if (scanSweepView == null) {
            StatsTracker.getInstance(AntivirusApp.getInstance()).logException(new NullPointerException("scanSweep = null"));
        } else {

            final ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(scanSweepView, "rotation", 0, 360);
            rotateAnim.setRepeatMode(ObjectAnimator.RESTART);
            rotateAnim.setRepeatCount(ObjectAnimator.INFINITE);
            rotateAnim.setDuration(1000);
            rotateAnim.setInterpolator(new LinearInterpolator());
            rotateAnim.addListener(getAnimatorListener());
            rotateAnim.start();
        }
    }

    @Override
    public void setProgress(float progress) {
        // Only the whole-number part is shown, so 63.7 shows as 63.
        progressView.setText(String.valueOf((int) progress));
    }

    @Override
    public void setTitle(String appLabel) {
        scanningAppView.setText(getString(R.string.virus_scan_app_name, appLabel));
    }

    @Override
    public void showVirus(VirusModel virusModel) {
        // Category 1 flies a virus icon and category 2 a risk icon; any other category adds
        // nothing.
        int category = virusModel.getCategory();
        if (category == 2) {
            addVirusIcon(false);
        } else if (category == 1) {
            addVirusIcon(true);
        }
    }

    @Override
    public void setResults(final SparseArrayCompat<ArrayList<VirusModel>> results) {
        // With the flag cleared first, a later back press no longer opens the cancel dialog, and
        // any open dialog is closed here.
        scanning = false;
        dismissCancelDialog();
        // rippleView only supplies the handler here; the fade-out work runs 100 ms later and
        // returns early if the fragment view is gone.
        rippleView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Transition transition = new Fade();
                transition.addListener(new Transition.TransitionListenerAdapter() {
                    @Override
                    public void onTransitionStart(Transition transition) {
                        // The results are shown 250 ms into the 500 ms fade, so the next page is
                        // added while this screen is still fading.
                        scanCircleContainer.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showResults(results);
                            }
                        }, 250);
                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            // isDestroyed exists only from API 17, so older versions check only
                            // that the activity is present and not finishing before removing this
                            // fragment.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) {
                                // State loss is allowed because this commit can land after the
                                // activity has saved its state.
                                activity.getFragmentManager().beginTransaction().remove(VirusScanFragment.this).commitAllowingStateLoss();
                            }
                        }
                    }
                });

                ViewGroup root = (ViewGroup) getView();
                if (root == null) {
                    return;
                }
                transition.setDuration(500L);
                // The circle is left out of the fade so it can shrink with its own animation.
                transition.excludeTarget(scanCircleContainer, true);
                TransitionManager.beginDelayedTransition(root, transition);

                // Each other root child is hidden and set to alpha 0 inside the delayed
                // transition, and the Fade animates that change.
                for (int i = 0; i < root.getChildCount(); i++) {
                    View view = root.getChildAt(i);
                    if (view != scanCircleContainer) {
                        view.setVisibility(View.INVISIBLE);
                        view.setAlpha(0);
                    }
                }

                // The repeating ripple is cancelled and reset to invisible at scale 1, so it stops
                // pulsing over the faded screen.
                if (rippleAnimatorSet != null) {
                    rippleAnimatorSet.cancel();
                }
                rippleView.setAlpha(0);
                rippleView.setScaleX(1);
                rippleView.setScaleY(1);
                // The circle shrinks to nothing over the same 500 ms as the fade.
                scanCircleContainer.animate().scaleY(0).scaleX(0).setDuration(500);
            }
        }, 100);
    }

    /**
     * Totals the findings over all groups; for example, groups of 2 and 3 give 5, and 0 means a
     * clean scan. The bundle carries the action bar height and the primary color in both cases.
     */
    final void showResults(SparseArrayCompat<ArrayList<VirusModel>> results) {
        int count = results.size();
        int infectedCount = 0;
        for (int i = 0; i < count; i++) {
            ArrayList<VirusModel> group = results.valueAt(i);
            infectedCount += group.size();
        }

        Bundle bundle = new Bundle();

        // No page is added if the activity is missing or finishing, or, from API 17, destroyed.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
            return;
        }

        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            ActionBarUtils.checkNotNull(actionBar);
            bundle.putInt("srcHeight", actionBar.getHeight());
        }
        bundle.putInt("srcColor", ContextCompat.getColor(getActivity(), R.color.colorPrimary));

        // On a clean scan, a MainActivity is notified and a result page is added to the content
        // container.
        if (infectedCount == 0) { // if no risk app found
            ResultPageFragment resultPageFragment = new ResultPageFragment();
            resultPageFragment.setArguments(bundle);
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).onScanClean();
            }
            getActivity().getFragmentManager().beginTransaction().add(R.id.content, resultPageFragment, "app.homescan.ResultPageFragment").commitAllowingStateLoss();
        } else {
            // size is the group count, not the finding count; with two groups, key0/value0 and
            // key1/value1 pair each group's key with its list.
            bundle.putInt("size", results.size());
            for (int i = 0; i < count; i++) {
                int key = results.keyAt(i);
                ArrayList<VirusModel> group = results.valueAt(i);
                bundle.putInt("key" + i, key);
                bundle.putParcelableArrayList("value" + i, group);
            }

            ScanResultFragment scanResultFragment = new ScanResultFragment();
            scanResultFragment.setArguments(bundle);
            getActivity().getFragmentManager().beginTransaction().add(R.id.content, scanResultFragment, "app.homescan.ScanResultFragment").commitAllowingStateLoss();
        }
    }

    /**
     * Adds an icon to the centre of the circle and waits for its layout. It then moves the icon
     * into the root overlay at the same screen spot and flies it along a curve to the matching
     * counter over 800 ms, fading from 0.3 to full. On landing, the counter's tag-held count rises
     * by one, its text and icon update, and the overlay copy is removed.
     */
    private void addVirusIcon(final boolean virus) {
        final ImageView icon = new ImageView(getActivity());
        icon.setImageResource(virus ? R.drawable.ic_small_virus_red : R.drawable.ic_small_risk_yellow);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        icon.setLayoutParams(layoutParams);

        scanCircleContainer.addView(icon);
        icon.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                icon.getViewTreeObserver().removeOnPreDrawListener(this);
                int location[] = new int[2];
                icon.getLocationOnScreen(location);
                final ViewGroup root = (ViewGroup) getView();
                // If the fragment view is gone by the first draw, the icon is just taken out of
                // the circle.
                if (root == null) {
                    scanCircleContainer.removeView(icon);
                    return true;
                }
                // Placing the icon in the root's overlay at its screen position lets it travel
                // outside the circle's bounds.
                ViewGroupOverlayUtils.addOverlay(root, icon, location[0], location[1]);

                final View target;
                if (virus) {
                    target = virusIconView;
                } else {
                    target = riskIconView;
                }
                // location is reused to hold the target's screen position; subtracting the root's
                // screen position turns it into the end point in root coordinates.
                target.getLocationOnScreen(location);
                int[] rootLocation = new int[2];
                root.getLocationOnScreen(rootLocation);
                // The unit path is a pattern that PatternPathMotion stretches between start and
                // end. The control point (0, 0.5) bends virus icons one way and (0.5, 0) bends
                // risk icons the other way.
                Path path = new Path();
                path.moveTo(0, 0);
                if (virus) {
                    path.quadTo(0, 0.5f, 1, 1f);
                } else {
                    path.quadTo(0.5f, 0, 1, 1f);
                }
                PatternPathMotion pathMotion = new PatternPathMotion(path);
                Animator animator = AnimatorUtils.ofPointF(icon, new PointFProperty<View>() {
                    @Override
                    public void set(View view, PointF topLeft) {
                        view.setX(topLeft.x);
                        view.setY(topLeft.y);
                    }
                }, pathMotion, icon.getLeft(), icon.getTop(),
                        location[0] - rootLocation[0], location[1] - rootLocation[1]);
                // When no animator is returned, the icon neither moves nor counts.
                if (animator != null) {
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.addListener(getAnimatorListener());
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (virus) {
                                int count;
                                // The tag holds the running count; null means nothing has landed
                                // yet, so the first landing shows 1.
                                if (virusCountView.getTag() == null) {
                                    count = 0;
                                } else {
                                    count = (int) virusCountView.getTag();
                                }
                                virusCountView.setTag(count + 1);
                                virusCountView.setText(Html.fromHtml(getString(R.string.malware_count, count + 1)));
                            } else {
                                int count;
                                if (riskCountView.getTag() == null) {
                                    count = 0;
                                } else {
                                    count = (int) riskCountView.getTag();
                                }
                                riskCountView.setTag(count + 1);
                                riskCountView.setText(Html.fromHtml(getString(R.string.high_risk_count, count + 1)));
                            }
                            // The target counter icon is switched on once at least one item of its
                            // kind has landed.
                            target.setEnabled(true);
                            ViewGroupOverlayUtils.removeOverlay((ViewGroup) getView(), icon);
                        }
                    });
                    animator.setDuration(800);
                    animator.start();
                    icon.setAlpha(0.3f);
                    icon.animate().alpha(1).setDuration(800);
                }
                return true;
            }
        });
    }

    /**
     * After a 1 s delay, the ripple grows from 1 to 1.68 times its size while fading from 0.3 to 0
     * every 2 s. It repeats until setResults cancels the set.
     */
    final void startRippleAnimation() {
        if (rippleView == null) {
            StatsTracker.getInstance(AntivirusApp.getInstance()).logException(new NullPointerException("rippleOne == null"));
        } else {
            rippleAnimatorSet = new AnimatorSet();

            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(rippleView, "alpha", 0.3f, 0);
            alphaAnim.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnim.setRepeatCount(ObjectAnimator.INFINITE);

            final ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(rippleView, "scaleX", 1, 1.68f);
            scaleXAnim.setRepeatMode(ObjectAnimator.RESTART);
            scaleXAnim.setRepeatCount(ObjectAnimator.INFINITE);


            final ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(rippleView, "scaleY", 1, 1.68f);
            scaleYAnim.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnim.setRepeatCount(ObjectAnimator.INFINITE);

            rippleAnimatorSet.playTogether(alphaAnim, scaleXAnim, scaleYAnim);
            rippleAnimatorSet.setInterpolator(new DecelerateInterpolator());
            rippleAnimatorSet.setDuration(2000);
            rippleAnimatorSet.setStartDelay(1000);
            rippleAnimatorSet.addListener(getAnimatorListener());
            rippleAnimatorSet.start();
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * While scanning, back is consumed and the cancel dialog shown; after results, this returns
     * false and shows nothing.
     */
    public boolean handleBackPress() {
        boolean res = false;
        if (isScanning()) {
            showCancelDialog();
            res = true;
        }
        return res;
    }

    /**
     * The dialog is built once and reused. Its title and message are set on every call, and it is
     * shown only if not already showing. Each call logs a show event and reports action 1;
     * confirming finishes the activity and reports 2, and cancelling dismisses the dialog and
     * reports 3.
     */
    private void showCancelDialog() {
        if (cancelDialog == null) {
            cancelDialog = new CancelDialog(getActivity());
            cancelDialog.setPositiveButton(R.string.freezemgr_btnExitConfirm, new View.OnClickListener() {
                public void onClick(View v) {
                    // getActivity returns null if the fragment was detached while the dialog
                    // stayed open.
                    if (getActivity() != null) {
                        getActivity().finish();
                        StatsTracker.getInstance(AntivirusApp.getInstance()).logEvent("virus_scan", "scan_cancel_yclc", 1);
                        StatsReporter.reportScanAction(2);
                    }
                }
            }, false);
            cancelDialog.setNegativeButton(R.string.common_cancel, new View.OnClickListener() {
                public void onClick(View v) {
                    StatsReporter.reportScanAction(3);
                    StatsTracker.getInstance(AntivirusApp.getInstance()).logEvent("virus_scan", "scan_cancel_nclc", 1);
                    cancelDialog.dismiss();
                }
            }, true);
        }
        cancelDialog.setTitle(R.string.cancel_scanning);
        cancelDialog.setMessage(getString(R.string.virus_quick_cancel_scanning_dialog_message));
        if (!cancelDialog.isShowing()) {
            cancelDialog.show();
        }
        StatsTracker.getInstance(AntivirusApp.getInstance()).logEvent("virus_scan", "scan_cancel_sh", 1);
        StatsReporter.reportScanAction(1);
    }

    private void dismissCancelDialog() {
        if (cancelDialog != null) {
            if (cancelDialog.isShowing()) {
                cancelDialog.dismiss();
            }
        }
    }
}
