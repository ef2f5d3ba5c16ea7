/*
 * Turns links into the form that is handed to other apps.
 */
package com.mivorio.dev842139.app993482;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Builds the links that the web screens hand to other apps.
 */
public class IntentFactory {
    /** The link to hand on; the code names the kind of app it is for. */
    public static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /** The data link of an "intent:" link; any other link as it is. */
    public static Uri toIntentUri(Uri uri) throws URISyntaxException {
        if (!"intent".equals(uri.getScheme()))
            return uri;
        Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        if (data == null)
            throw new URISyntaxException(uri.toString(), "no data");
        return data;
    }
}
