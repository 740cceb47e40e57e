/*
 * Repeats a toggle every 500 ms on the main looper. tick runs the toggle and re-posts itself, so a
 * single removeCallbacks in stop() or start() ends the chain, and start and stop may be called
 * from any thread.
 */
package id.pritafen.laguakustikoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start() and stop(). The screens
 * hand it one that flips the current-time label, so a paused time blinks.
 */
public class TimeBlinker {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            // The toggle runs before the re-post, so there is only ever one pending tick for
            // removeCallbacks to remove.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public TimeBlinker(Runnable toggle) {
        this.toggle = toggle;
    }

    /**
     * Starts blinking at once. A second start restarts the cycle instead of adding another.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
