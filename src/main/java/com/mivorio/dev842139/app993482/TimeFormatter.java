/*
 * Turns milliseconds into minutes and two-digit seconds: 125999 gives "2:05", and negatives give
 * "0:00".
 */
package com.mivorio.dev842139.app993482;

import java.util.Locale;

/**
 * Formats a time in ms as "m:ss".
 */
public class TimeFormatter {
    public static String format(int ms) {
        int seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
