/*
 * Picks an activity class, builds it through its full setup with the audio services bound, and
 * runs the services it started. It then walks the visible view tree depth-first and prints each
 * non-empty text.
 */
package com.mivorio.dev842139.app993482;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The README's start command: boots the app from its manifest, launches the LAUNCHER activity
 * (or the class named by -Dscreen=...), runs the services it starts and prints what the screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen");
        // An unset or empty property falls back to the first activity that the package manager
        // finds for MAIN and LAUNCHER in this package.
        if (name == null || name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) {
                System.out.println("The manifest declares no LAUNCHER activity.");
                return;
            }
            name = found.get(0).activityInfo.name;
        } else if (!name.contains(".")) {
            name = Start.class.getPackage().getName() + "." + name;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // Binding comes before setup, so binds made during the lifecycle calls find the registered
        // binders.
        ServiceRunner services = new ServiceRunner().bindServices();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        services.run();
        // Delivers broadcasts and posted work from the services before the screen is read.
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + type.getSimpleName());
        System.out.println("Title: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or gone view hides its whole subtree, so its children are not printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
