/*
 * Robolectric test of the home list. It checks the list's first two entries and taps the second to
 * launch Website750400. It then presses that screen's Up item and expects it to start the home
 * screen and finish.
 */
package com.mivorio.dev842139.app993482;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {
    @Test
    public void listsTheScreensOpensTheTappedOneAndUpReturns() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = home.getListView();
        assertEquals("Facebook", list.getAdapter().getItem(0));
        assertEquals("Website", list.getAdapter().getItem(1));

        // The view is null, so the list's click handler must work from the position and id (both
        // 1) alone.
        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Website750400.class.getName(), opened.getComponent().getClassName());

        // The screen is built from the launching intent so it receives what the home screen sent.
        Website750400 screen = Robolectric.buildActivity(Website750400.class, opened).setup().get();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
