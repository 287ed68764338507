/*
 * Shows the post-scan result page. onViewCreated finds the views, makes the action bar transparent
 * and sets up ResultPage for the result_page container according to MainActivity's entry source.
 * On the first onStart while visible, an enter animation runs. It grows and recolours the header
 * from the height and colour passed in the arguments, then scales in the virus container and
 * starts three explode views. Finally it notifies MainActivity and posts ResultPageFinisher to
 * remove this fragment. The view fields must be bound in onViewCreated before onStart triggers the
 * animation.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import antivirus.mobilesecurity.antivirusfree.antivirusandroid.R;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.BaseFragment;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.MainActivity;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.view.ExplodeVirusView;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.view.SpringTransitionView;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AntivirusApp;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.AppLog;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.base.StatsTracker;
import antivirus.mobilesecurity.antivirusfree.antivirusandroid.util.ActionBarUtils;

import com.duapps.resultcard.i;
import com.duapps.resultcard.ui.ResultPage;

public class ResultPageFragment extends BaseFragment {
    SpringTransitionView transitionView;
    TextView titleView;
    TextView detailView;
    ImageView shieldIcon;
    ViewGroup virusContainer;
    ViewGroup explodeContainer;

    /**
     * Set to false after the first run, so a later onStart, such as on return from the background,
     * does not replay the animation.
     */
    private boolean animationPending = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_result_page, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        transitionView = view.findViewById(R.id.resultPageTransitionView);
        titleView = view.findViewById(R.id.state);
        detailView = view.findViewById(R.id.state_detail);
        shieldIcon = view.findViewById(R.id.ic_shield);
        virusContainer = view.findViewById(R.id.virusCleanContainer);
        explodeContainer = view.findViewById(R.id.explodeContainer);

        Activity activity = getActivity();


        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            ActionBarUtils.checkNotNull(bar).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Stays null for any activity other than MainActivity, so neither branch below runs and
        // ResultPage is not set up here.
        String from = null;
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            from = mainActivity.getEntrySource();
        }

        // Only the "main" and "scene" sources set up ResultPage, each with its own metadata tag;
        // any other value, including null, skips it.
        if ("main".equals(from)) {
            AppLog.debug("ResultPageFragment", "从扫描界面进入");
            ResultPage.c(getActivity()).a(R.id.result_page)
                    .a(new ResultPage.MetaDataProvider("from_main", i.OUTER_FUNC))
                    .a();
        } else if ("scene".equals(from)) {
            AppLog.debug("ResultPageFragment", "场景化进入");
            ResultPage.c(getActivity()).a(R.id.result_page)
                    .a(new ResultPage.MetaDataProvider("from_scene", i.OUTER_SCENE))
                    .a();
        }

        AppLog.debug("ResultPageFragment", "onViewCreated");
    }

    /**
     * Hides the virus container at once, then defers all animation setup to the first pre-draw of
     * transitionView, when view sizes and positions are known.
     */
    private void startEnterAnimation() {
        StatsTracker.getInstance(AntivirusApp.getInstance()).reportEvent("virus_result", "virus_result_crss_anni", 1);
        // Starts at zero scale and alpha so nothing shows until the scale animation targets it
        // after the delay.
        virusContainer.setScaleX(0);
        virusContainer.setScaleY(0);
        virusContainer.setAlpha(0);
        transitionView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                Activity activity = getActivity();
                if (activity instanceof AppCompatActivity) {
                    ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
                    ActionBarUtils.checkNotNull(bar);
                    bar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                }
                // Removed first so the setup runs only once, even if later frames trigger pre-draw
                // again.
                transitionView.getViewTreeObserver().removeOnPreDrawListener(this);
                // Pushes the title down by the transition height minus the title's top. For
                // example, height 1000, bottom 300 and title height 50 give 1000 - 300 + 50 = 750,
                // which moves the top from 250 to 1000, the bottom edge. The detail view gets the
                // same offset.
                titleView.setTranslationY(transitionView.getHeight() - titleView.getBottom() + titleView.getHeight());
                detailView.setTranslationY(transitionView.getHeight() - titleView.getBottom() + titleView.getHeight());
                shieldIcon.setScaleX(0);
                shieldIcon.setScaleY(0);
                shieldIcon.setVisibility(View.INVISIBLE);
                Bundle bundle = getArguments();
                // getArguments() must be non-null here. Missing keys fall back to height 0, so the
                // header grows from nothing, and to colorPrimary, so there is no colour change.
                int srcHeight = bundle.getInt("srcHeight", 0);
                int srcColor = bundle.getInt("srcColor", ContextCompat.getColor(getActivity(), R.color.colorPrimary));

                // ObjectAnimator drives these names through setArcHeight and setRectHeight on
                // SpringTransitionView. The arc rises to 300 mid-animation and returns to 0.
                PropertyValuesHolder arcHolder = PropertyValuesHolder.ofFloat("arcHeight", 0, 300, 0);

                // Grow from the source height to the full view (or window) height
                final int targetHeight = transitionView.getMeasuredHeight() == 0 ? getActivity().getWindow().getDecorView().getMeasuredHeight() : transitionView.getMeasuredHeight();
                // The target falls back to the window's decor view height when transitionView has
                // not been measured yet.
                PropertyValuesHolder rectHolder = PropertyValuesHolder.ofFloat("rectHeight", srcHeight, targetHeight);

                ObjectAnimator scrollRect = ObjectAnimator.ofPropertyValuesHolder(transitionView, rectHolder, arcHolder);
                int targetColor = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
                // ArgbEvaluator blends each colour channel separately from the caller's colour to
                // colorPrimary, and each frame sets it as the background.
                ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), srcColor, targetColor);

                colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        transitionView.setBackgroundColor((Integer) animation.getAnimatedValue());
                    }
                });


                AnimatorSet headerSet = new AnimatorSet();
                headerSet.playTogether(scrollRect, colorAnimator);
                headerSet.addListener(getAnimatorListener());
                // Both header animators share this 500 ms duration and run together.
                headerSet.setDuration(500);
                headerSet.start();

                AnimatorSet scaleInSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.scale_in_out);
                // The first child of the inflated set must exist. When it ends, all three explode
                // views start at once.
                scaleInSet.getChildAnimations().get(0).addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ExplodeVirusView virusView = explodeContainer.findViewById(R.id.explodeView1);
                        virusView.startExplode();
                        virusView = explodeContainer.findViewById(R.id.explodeView2);
                        virusView.startExplode();
                        virusView = explodeContainer.findViewById(R.id.explodeView3);
                        virusView.startExplode();


                    }
                });
                scaleInSet.setTarget(virusContainer);
                AnimatorSet animatorSet = new AnimatorSet();
                // The 500 ms no-op animator matches the header duration, so the virus scale-in
                // starts only after the header has finished growing.
                ValueAnimator delayAnim = ValueAnimator.ofFloat(0, 1);
                delayAnim.setDuration(500);
                animatorSet.playSequentially(delayAnim, scaleInSet);
                animatorSet.addListener(getAnimatorListener());
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Activity activity = getActivity();
                        // The same liveness check as ResultPageFinisher; if the activity is gone,
                        // neither the notification nor the removal happens.
                        if (activity != null && !activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())) {
                            if (activity instanceof MainActivity) {
                                MainActivity mainActivity = (MainActivity) activity;
                                mainActivity.onResultPageShown();
                            }
                            // The page then gives way to the result-card area.
                            transitionView.post(new ResultPageFinisher(ResultPageFragment.this));
                        }
                    }
                });

                animatorSet.start();
                // Returning true lets the current frame draw with the reset positions in place.
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // isVisible() needs the fragment added, not hidden and with an attached view. If it is
        // false on the first onStart, the flag stays true and the animation can still run on a
        // later onStart.
        if (animationPending && isVisible()) {
            startEnterAnimation();
            AppLog.debug("ResultPageFragment", "playTransitionAnim");
            animationPending = false;
        }


    }
}
