/*
 * Static helpers the screens use: the theme's accent colour, the app's label, and a number read
 * from the trailing digits of the caller's class name.
 */
package com.mivorio.dev842139.app993482;

import android.content.Context;

/**
 * Small lookups that the screens share.
 */
public class AppUtils {
    /** The theme's accent colour; -1 when it has none. */
    public static int getAccentColor(Context context) {
        int color = ThemeUtils.resolveColor(context, R.attr.colorAccent);
        return color != 0 ? color : -1;
    }

    /** The app's name, which a share falls back on; the accent colour does not change it. */
    public static String getDisplayName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The screen's id, the number its class name ends in; -1 when it has none. */
    public static int fetchAnalyticsId(Context context) {
        String name = context.getClass().getSimpleName();
        int start = name.length();
        // Walks back over trailing digits: for Audio551119, start stops at 5 and the id is 551119;
        // for Activity000 it is 0; a name without trailing digits gives -1, and a value past
        // Integer.MAX_VALUE makes parseInt throw NumberFormatException.
        while (start > 0 && Character.isDigit(name.charAt(start - 1)))
            start--;
        return start < name.length() ? Integer.parseInt(name.substring(start)) : -1;
    }
}
