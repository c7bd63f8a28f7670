/*
 * Turns a millisecond count into a clock string, dropping any fraction of a second.
 */
package com.Torlavik.Sounds.Notification.Effects.Music.Ringtones;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from one hour on.
     */
    static String format(int ms) {
        // Negative input counts as zero. For example, 3,725,000 ms gives 3725 s, which is 1 h, 2
        // min and 5 s, so "1:02:05".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
