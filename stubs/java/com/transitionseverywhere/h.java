// Stand-in for the unserved com.transitionseverywhere library: a path motion (obfuscated name h) that
// stretches and turns a pattern path onto each move, handing on to android.transition.PatternPathMotion.
package com.transitionseverywhere;

import android.graphics.Path;
import android.transition.PatternPathMotion;

public class h extends PatternPathMotion {
    public h(Path patternPath) {
        super(patternPath);
    }
}
