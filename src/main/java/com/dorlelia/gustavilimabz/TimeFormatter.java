package com.dorlelia.gustavilimabz;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss".
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(long millis) {
        // Negative times show as 0:00. For example, 61500 ms is 61 s, shown as 1:01.
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
