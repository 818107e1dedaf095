/*
 * Repeats an action on the main looper. tick runs the action, then reposts itself after interval
 * ms for as long as running stays true, so the owner sets running before posting tick.
 */
package net.mivorio.dev729177.app882080;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every interval while running is set. The owner posts tick
 * on handler to start it and removes it to stop.
 */
public class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable tick;
    boolean running;
    long interval = 500;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // running is read after the action, so clearing it stops the cycle once the
                // current run ends; the action may clear it itself.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
