// Stand-in for the unserved com.transitionseverywhere library: the fade transition (obfuscated name e) that
// the scan screen plays, handing on to android.transition.Fade.
package com.transitionseverywhere;

import android.transition.Fade;

public class e extends l {
    public e() {
        super(new Fade());
    }
}
