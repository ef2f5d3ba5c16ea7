// Stand-in for the push-notification service's foreground/background hook (not rebuilt here).
package com.mivorio.dev842139.app993482;

import android.content.Context;

public class AppVisibility {
    static void onForeground() {
    }

    static void onBackground(Context context) {
    }
}
