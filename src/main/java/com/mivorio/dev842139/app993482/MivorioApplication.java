package com.mivorio.dev842139.app993482;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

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

        visibilityListener = new VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                updateForegroundState(visible);
            }
        };

        // These statics stay null until onCreate runs, so getAppContext returns null before then.
        resources = getResources();
        appContext = getApplicationContext();

        AppSetup.init();
        AdLoader.init();

        // Configure the rating prompt, store the install date on first launch and count launches
        AppRate.with(this).setInstallDays(1).setLaunchTimes(0).setRemindInterval(2).setMessage(R.string.rate_popup_text).monitor();
    }


}
