/*
 * Subclasses supply layout, toolbar and parent through abstract methods, and onCreate calls them
 * in order: layout first, then the toolbar lookup that needs it, then the Up arrow. Ads and the
 * rating prompt run from a runnable posted to the decor view after creation. onPostCreate reports
 * the toolbar colour through onToolbarSwatchReady, and onOptionsItemSelected turns Up into a start
 * of the first parent screen.
 */
package com.mivorio.dev842139.app993482;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, makes its
 * Toolbar the action bar, leads Up to the parent screen and loads the ads once the screen is up.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the parent that a screen names is a screen of this app.
     */
    public static class ParentChecker {
        /**
         * Reachable only when the screen is a MivorioActivity whose first parent name resolves to
         * an activity declared in this app's package; later names are not checked.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity))
                return false;
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0)
                return false;
            try {
                // getActivityInfo throws NameNotFoundException for a class that is not declared,
                // which counts as unreachable.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's background colour and title colour, -1 where there is none.
     */
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, which finds R.id.toolbar in this layout.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // setSupportActionBar above has just set the action bar, so getSupportActionBar() is
            // not null here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posting defers this work until the main thread finishes the current creation steps, and
        // isFinishing() skips it for a screen that has closed in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                onDelayedAdLoad();
                AppRate.showRateDialogIfMeetsConditions(MivorioActivity.this);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Looked up again because onCreate does not keep the view; null here means no swatch is
        // reported.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain ColorDrawable yields a colour; any other background gives -1, and the
            // title colour is always -1.
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ignores the inflater and the detail flag and falls through to the standard menu creation.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when the parent is reachable; otherwise the default handling
        // runs.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings an existing instance of the parent forward and removes the screens
            // above it; finish() closes this screen even when it was not among them.
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
