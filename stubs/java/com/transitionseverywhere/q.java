// Stand-in for the unserved com.transitionseverywhere library: its transition manager (obfuscated name q),
// handing on to android.transition.TransitionManager.
package com.transitionseverywhere;

import android.transition.TransitionManager;
import android.view.ViewGroup;

public class q {
    /** Plays the transition over the changes made to the scene root before its next frame. */
    public static void a(ViewGroup sceneRoot, l transition) {
        TransitionManager.beginDelayedTransition(sceneRoot, transition.transition);
    }
}
