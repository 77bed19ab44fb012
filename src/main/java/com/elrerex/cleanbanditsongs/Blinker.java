/*
 * A self-reposting Runnable: each tick runs the task and schedules the next one a beat later, and
 * the running flag keeps start from queuing a second chain.
 */
package com.elrerex.cleanbanditsongs;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task at a steady beat on the main thread while started. The screen uses it to flip the
 * current time on and off while playback is paused.
 */
public class Blinker {
    private static final long BEAT_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        public void run() {
            task.run();
            handler.postDelayed(this, BEAT_MILLIS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // A second start keeps the one beat instead of adding another.
        if (this.running == false) {
            this.running = true;
            // The first tick comes one beat after start, not at once.
            this.handler.postDelayed(this.tick, BEAT_MILLIS);
        }
    }

    public void stop() {
        this.running = false;
        // Removing the queued tick is what ends the chain, since tick itself never checks running.
        this.handler.removeCallbacks(this.tick);
    }
}
