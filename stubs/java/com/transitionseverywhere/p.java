// Stand-in for the unserved com.transitionseverywhere library: a transition's listener (obfuscated name p).
package com.transitionseverywhere;

public interface p {
    /** The transition has ended. */
    void a(l transition);

    /** The transition has started. */
    void b(l transition);
}
