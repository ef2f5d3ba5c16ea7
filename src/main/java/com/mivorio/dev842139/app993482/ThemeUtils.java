/*
 * Resolves theme attributes: colours through obtainStyledAttributes on the context's theme, and
 * resource ids through resolveAttribute. It also wraps a context in a given theme so that these
 * lookups read that theme. The text-colour helpers expect such a themed context.
 */
package com.mivorio.dev842139.app993482;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles from the current theme.
 */
public class ThemeUtils {
    /** The colour of a theme attribute; 0 when the theme has none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // 0 is also a real colour (transparent), so a caller cannot tell it apart from an
            // attribute the theme lacks.
            return values.getColor(0, 0);
        } finally {
            // The TypedArray must go back to the system; finally returns it even if getColor
            // throws.
            values.recycle();
        }
    }

    /** The resource (a style, say) that a theme attribute names; 0 when none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value, and resourceId is 0 when that
        // value is not a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context. */
    public static int getForegroundColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, or the fallback. */
    public static int getSecondaryForegroundColor(Context themed, int fallback) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        // A secondary colour that resolves to 0 is taken as missing and replaced with the
        // fallback.
        return color != 0 ? color : fallback;
    }
}
