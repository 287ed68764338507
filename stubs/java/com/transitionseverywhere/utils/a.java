// Stand-in for the unserved com.transitionseverywhere library: its animator helper (obfuscated name utils.a),
// handing on to ObjectAnimator along the path motion's path.
package com.transitionseverywhere.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

import com.transitionseverywhere.h;

public class a {
    /**
     * An animator moving the view's top left from (startX, startY) to (endX, endY), in its parent's
     * coordinates, along the motion's path; onArrival runs when it gets there. Null when there is
     * no way to go.
     */
    public static Animator a(View view, final Runnable onArrival, h motion,
                             int startX, int startY, int endX, int endY) {
        if (startX == endX && startY == endY) {
            return null;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.X, View.Y,
                motion.getPath(startX, startY, endX, endY));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                onArrival.run();
            }
        });
        return animator;
    }
}
