/*
 * Formats a millisecond position as minutes and two-digit seconds; minutes never roll into hours,
 * so 3700000 ms gives "61:40", and Locale.US keeps the digits ASCII.
 */
package net.mivorio.dev729177.app882080;

import java.util.Locale;

/**
 * Playback positions as m:ss.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * 65000 gives "1:05"; negative values give "0:00".
     */
    public static String format(long ms) {
        long seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
