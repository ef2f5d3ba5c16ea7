package com.mivorio.dev842139.app993482;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

public class MivorioApplication extends AirBopApplication {
    /**
     * Interface definition for a callback to be invoked when the visibility of the app changes.
     */
    public interface VisibilityListener {
        /**
         * Called when the visibility is changed
         * @param visible true if the app is currently visible
         */
        void onVisibilityChanged(boolean visible);
    }

    private static Resources resources;
    private static Context appContext;
    public static VisibilityListener visibilityListener;

    /**
     * Count of activities started but not yet stopped. When one activity opens another, the new
     * one starts before the old one stops, so the count stays at 1 or more.
     */
    public int startedActivityCount = 0;

    public static Context getAppContext() {
        return appContext;
    }

    static void updateForegroundState(final boolean amForeground) {
        if (amForeground)
            AppVisibility.onForeground();
        else
            AppVisibility.onBackground(appContext);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can be loaded when onCreate and the static initialisers it triggers run.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // To detect when the user presses the Home button or another app comes into the foreground
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                // Only the change from 0 to 1 reports the app as visible. Moving between
                // activities does not report it again.
                if (startedActivityCount == 1 && visibilityListener != null)
                    visibilityListener.onVisibilityChanged(true);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                // Reaches 0 only when every started activity has stopped, such as after Home or
                // when another app comes to the front.
                if (startedActivityCount == 0 && visibilityListener != null)
                    visibilityListener.onVisibilityChanged(false);
            }
        });

        // These statics stay null until onCreate runs, so getAppContext returns null before then.
        resources = getResources();
        appContext = getApplicationContext();

        AppSetup.init();
        AdLoader.init();

        // Configure the rating prompt, store the install date on first launch and count launches
        a.a.a.a_2 rate = a.a.a.a_2.a(this);
        rate.c = 1;
        rate.d = 0;
        rate.e_3 = 2;
        rate.b_3.g_3 = R.string.rate_popup_text;
        // A stored value of 0 counts as not set, so the install date is written only on the first
        // launch and kept afterwards.
        if (rate.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = a.a.a.e.a(rate.a_5);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        Context rateContext = rate.a_5;
        // Stores one more than the current count each time the application object is created.
        int launchTimes = a.a.a.e.c(rate.a_5) + 1;
        SharedPreferences.Editor launchEditor = a.a.a.e.a(rateContext);
        launchEditor.putInt("android_rate_launch_times", launchTimes);
        launchEditor.apply();
    }


}
