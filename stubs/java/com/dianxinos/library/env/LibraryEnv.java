// Stand-in for the unserved com.dianxinos.library.env.LibraryEnv: the application context the library works with, set by the app at start-up.
package com.dianxinos.library.env;

import android.content.Context;

public class LibraryEnv {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
