package com.ixralia.asiangamemeraihbintang;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 75000 as "1:15".
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
