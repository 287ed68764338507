/*
 * Ends the result list's entrance by putting the fragment's title back at full opacity and size
 * and turning the list on.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * When the result list's entrance has ended, shows the title text and enables the list.
 */
class EntranceAnimationListener extends AnimatorListenerAdapter {

    private final ScanResultFragment fragment;

    EntranceAnimationListener(ScanResultFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * onAnimationEnd also runs after a cancel, so the title ends up fully shown even when the
     * entrance is cut short.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.topTextView.setAlpha(1);
        fragment.topTextView.setScaleX(1);
        fragment.topTextView.setScaleY(1);
        fragment.recyclerView.setEnabled(true);
    }
}
