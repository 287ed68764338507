// Stand-in for the unserved com.duapps.resultcard result-card service: how the result page was reached
// (obfuscated name i).
package com.duapps.resultcard;

public enum i {
    /** From one of the app's own functions, such as the scan. */
    OUTER_FUNC,
    /** From a scene, such as a notification. */
    OUTER_SCENE
}
