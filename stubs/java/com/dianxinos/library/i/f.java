// Stand-in for the unserved com.dianxinos.library (obfuscated i.f): runs work on a background thread, now or after a delay, or on the main thread.
package com.dianxinos.library.i;

import android.os.Handler;
import android.os.Looper;

public class f {

    /**
     * Runs r on a new background thread.
     */
    public static void a(Runnable r) {
        new Thread(r, "dx-background").start();
    }

    /**
     * Runs r on a background thread once delayMs have passed; the main thread keeps the time.
     */
    public static void a(final Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                a(r);
            }
        }, delayMs);
    }

    /**
     * Runs r on the main thread.
     */
    public static void b(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
