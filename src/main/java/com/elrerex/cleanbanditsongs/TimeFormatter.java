/*
 * Splits a millisecond count into whole hours, minutes and seconds, and pads each field that
 * follows another to two digits.
 */
package com.elrerex.cleanbanditsongs;

/**
 * Formats a playback time for the music controls: "m:ss" below an hour, "h:mm:ss" from an hour
 * on. For example, 65,000 ms gives "1:05" and 3,723,000 ms gives "1:02:03".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Integer division drops the remainder, so 59,999 ms gives "0:59"; hours never wrap, so 25
        // hours gives "25:00:00".
        final int totalSeconds = millis / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;

        final StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(':');
            // With hours shown the minutes take two digits, as the seconds always do.
            if (minutes < 10) {
                text.append('0');
            }
        }
        text.append(minutes).append(':');
        if (seconds < 10) {
            text.append('0');
        }
        text.append(seconds);
        return text.toString();
    }
}
