// Stand-in for the ad service (not rebuilt here): it loads no ads.
package com.mivorio.dev842139.app993482;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {
    static void init() {
    }

    static void load(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement, boolean flag) {
    }

    static void load(Activity activity, LinearLayout layout) {
        load(activity, layout, AdConfig.AdPlacement.CONTENT, false);
    }

    static void refresh() {
    }
}
