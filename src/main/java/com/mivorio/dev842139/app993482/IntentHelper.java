/*
 * Builds or starts view intents for links.
 */
package com.mivorio.dev842139.app993482;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links to other apps.
 */
public class IntentHelper {
    /** Opens the link with whatever app views it; false when no app takes it. */
    public static boolean openExternally(Activity activity, Uri uri) {
        try {
            // Catches only ActivityNotFoundException; other failures from startActivity propagate.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the URL in an app that views it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the context may not be an Activity, and starting an activity from outside
        // one requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The intent that writes a message to an sms: or smsto: link, or views any other link. */
    public static Intent createIntent(Uri uri, String scheme) {
        // Chooses by the scheme argument, not by the link's own scheme, and the comparison is
        // case-sensitive.
        if ("sms".equals(scheme) || "smsto".equals(scheme))
            return new Intent(Intent.ACTION_SENDTO, uri);
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
