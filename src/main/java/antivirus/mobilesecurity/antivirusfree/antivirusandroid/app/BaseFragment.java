/*
 * Tracks the animators running on a fragment's views and cancels them when those views go away. An
 * animator is tracked only if the fragment's shared listener is added to it. The listener records
 * the animator when it starts and drops it when it ends, and onDestroyView cancels whatever is
 * still recorded.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the animators that run on the fragment's views, through the listener they are given, and
 * cancels them when the views are destroyed.
 */
public class BaseFragment extends Fragment {
    /**
     * Animators that have started and not yet ended; only the listener callbacks and onDestroyView
     * touch this list.
     */
    private final List<Animator> runningAnimators = new ArrayList<>();

    private final Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            runningAnimators.add(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            runningAnimators.remove(animation);
        }
    };

    /**
     * Add this listener to an animator before starting it, or onDestroyView will not know to
     * cancel it.
     */
    public Animator.AnimatorListener getAnimatorListener() {
        return animatorListener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A copy, because each cancel ends its animator and so takes it out of the list.
        for (Animator animator : new ArrayList<>(runningAnimators)) {
            animator.cancel();
        }
    }
}
