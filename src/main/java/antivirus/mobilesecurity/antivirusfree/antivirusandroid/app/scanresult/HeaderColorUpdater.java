/*
 * Drives the header's colour from a running animator by passing each animated value to the
 * fragment's SpringTransitionView.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.app.scanresult;

import android.animation.ValueAnimator;

/**
 * Paints the result list's header in the colour the animator is at.
 */
class HeaderColorUpdater implements ValueAnimator.AnimatorUpdateListener {

    private final ScanResultFragment fragment;

    HeaderColorUpdater(ScanResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Integer colour values; any other value type fails this cast.
        fragment.springTransitionView.setBackgroundColor((Integer) animation.getAnimatedValue());
    }
}
