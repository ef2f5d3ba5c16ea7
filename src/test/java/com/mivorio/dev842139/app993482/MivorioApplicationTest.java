/*
 * Checks that Robolectric starts the manifest's `MivorioApplication` and that its `onCreate` sets
 * the app context and the visibility listener, and records the launch in AppRate's preferences.
 * The AppRate singleton is cleared first, so the library counts this launch afresh.
 */
package com.mivorio.dev842139.app993482;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import hotchemi.android.rate.AppRate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {
    @Test
    public void startsFromManifestAndCountsTheLaunchForTheRatingPrompt() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        // AppRate keeps the first application of the test JVM: start this one afresh
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        RuntimeEnvironment.getApplication().onCreate();
        assertNotNull(MivorioApplication.getAppContext());
        assertNotNull(MivorioApplication.visibilityListener);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", 0);
        // AppRate stores the install date and launch count in this preferences file; one launch
        // gives a count of 1.
        assertTrue(prefs.getLong("android_rate_install_date", 0L) > 0L);
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));
    }
}
