// Stand-in for the unserved com.transitionseverywhere library: its overlay helper (obfuscated name utils.m),
// handing on to the view overlay of the scene root.
package com.transitionseverywhere.utils;

import android.view.View;
import android.view.ViewGroup;

public class m {
    /** Moves the view out of its parent into the root's overlay, with its top left at the screen position. */
    public static void a(ViewGroup sceneRoot, View view, int screenX, int screenY) {
        sceneRoot.getOverlay().add(view);
        int[] rootLocation = new int[2];
        sceneRoot.getLocationOnScreen(rootLocation);
        view.offsetLeftAndRight(screenX - rootLocation[0] - view.getLeft());
        view.offsetTopAndBottom(screenY - rootLocation[1] - view.getTop());
    }

    /** Takes the view out of the root's overlay. */
    public static void a(ViewGroup sceneRoot, View view) {
        sceneRoot.getOverlay().remove(view);
    }
}
