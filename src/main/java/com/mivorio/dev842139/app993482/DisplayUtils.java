/*
 * Compares the current screen width with a fixed 600 dp layout width.
 */
package com.mivorio.dev842139.app993482;

import android.content.Context;

/**
 * The screen's width against the width the layouts are made for.
 */
public class DisplayUtils {
    /** The widest screen, in dp, that the layouts are made for. */
    private static final int LAYOUT_WIDTH_DP = 600;

    /** The screen is wider than the layouts are made for. */
    public static boolean isWideLayout(Context context) {
        // Strictly greater: a 600 dp screen is not wide, a 720 dp one is.
        return context.getResources().getConfiguration().screenWidthDp > LAYOUT_WIDTH_DP;
    }

    /** The width, in px, that the layouts are made for. */
    public static int getLayoutWidth(Context context) {
        // Converts dp to px by the screen density, e.g. density 2.625 gives 600 × 2.625 = 1575 px.
        return Math.round(LAYOUT_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
