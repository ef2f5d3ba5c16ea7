/*
 * Stateless helpers over android.net.Uri; the scheme tests ignore case, so "HTTP" and "Mivorio"
 * match too.
 */
package com.mivorio.dev842139.app993482;

import android.net.Uri;

/**
 * Rules for the links that the web screens meet.
 */
public class UriHelper {
    /** The app's own links ("mivorio:") are handed to the app that handles them. */
    public static boolean shouldOpenExternally(Uri uri) {
        // A Uri with no scheme gives false, because equalsIgnoreCase(null) is false.
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    /** http and https links load inside the WebView. */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The link without its scheme, as a person reads it: "mivorio://page" gives "page". */
    public static String getDisplayUrl(Uri uri) {
        String part = uri.getSchemeSpecificPart();
        if (part == null)
            return uri.toString();
        return part.startsWith("//") ? part.substring(2) : part;
    }

    /** A display URL without a trailing slash. */
    public static String formatDisplayUrl(String url) {
        // Removes one slash only: "host//" gives "host/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The tel: link of the number that a tel: link holds, for the dialer. */
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}
