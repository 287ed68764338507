// Stand-in for the unserved com.transitionseverywhere library: its transition (obfuscated name l), handing
// on to a framework android.transition.Transition.
package com.transitionseverywhere;

import android.transition.Transition;
import android.transition.TransitionListenerAdapter;
import android.view.View;

public abstract class l {
    final Transition transition;

    l(Transition transition) {
        this.transition = transition;
    }

    /** Adds a listener: its b(l) hears the transition start, its a(l) the end. */
    public l a(final p listener) {
        transition.addListener(new TransitionListenerAdapter() {
            @Override
            public void onTransitionStart(Transition transition) {
                listener.b(l.this);
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                listener.a(l.this);
            }
        });
        return this;
    }

    /** Sets the duration in ms. */
    public l a(long duration) {
        transition.setDuration(duration);
        return this;
    }

    /** Leaves the target out of the transition (exclude true) or takes it back in. */
    public l a(View target, boolean exclude) {
        transition.excludeTarget(target, exclude);
        return this;
    }
}
