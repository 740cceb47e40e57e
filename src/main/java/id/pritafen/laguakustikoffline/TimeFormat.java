/*
 * Turns a millisecond count into an m:ss label whose minutes have no upper bound.
 */
package id.pritafen.laguakustikoffline;

import java.util.Locale;

/**
 * Formats player positions and durations for the time labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as minutes and two-digit seconds: 0 gives "0:00", 65000 gives "1:05" and
     * 3725000 gives "62:05".
     */
    public static String format(int millis) {
        // Integer division truncates, so 1999 ms shows as "0:01". Locale.US keeps the digits
        // ASCII.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
