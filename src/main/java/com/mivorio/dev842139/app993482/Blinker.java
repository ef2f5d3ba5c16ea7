/*
 * Repeats a step on the main looper: start() posts a runnable that posts itself again, and stop()
 * removes it.
 */
package com.mivorio.dev842139.app993482;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step on the main thread every half second, from start() until stop().
 */
public class Blinker {
    private static final int INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable step) {
        // Reposts only after the step returns, so 500 ms is the gap from the end of one step to
        // the start of the next, and a slow step stretches the period.
        tick = new Runnable() {
            @Override
            public void run() {
                step.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Removing first means repeated start() calls still run one chain; the first step runs on
        // a later turn of the main loop, not inside start().
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
