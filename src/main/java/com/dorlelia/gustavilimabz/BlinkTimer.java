package com.dorlelia.gustavilimabz;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped: the paused time blinks.
 */
final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The task re-posts itself after it runs, so ticks come every 500 ms plus the
                // task's own time, until stop.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // stop first, so repeated start calls never run two chains of ticks.
        stop();
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
