/*
 * Builds each web screen with Robolectric and calls its WebViewClient directly. It covers the
 * asset page loaded at start, Back after the page's renderer is gone, which links are handed to
 * other apps, and reloading on refresh and on error retry. The WebView is found by R.id.webView1,
 * and its client is read from the shadow. The shadow's last loaded URL shows what the screen asked
 * the view to load.
 */
package com.mivorio.dev842139.app993482;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Facebook68909 and Website750400 are one web screen under two names: each test runs both. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Facebook68909.class, Website750400.class);

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    @Test
    public void loadsItsContentPage() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            String page = "file:///android_asset/" + type.getSimpleName() + "/index.html";
            assertEquals(page, shadowOf(webView(activity)).getLastLoadedUrl());

            // with the page's renderer gone, Back leaves the screen
            client(activity).onRenderProcessGone(webView(activity), null);
            // Back is sent as a down event and then an up event, as a real key press would be.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void linkRules() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Activity> type : SCREENS) {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            WebView view = webView(activity);
            WebViewClient client = client(activity);

            // tel: opens the dialer, not a call, and returning true keeps the WebView from loading
            // it.
            assertTrue(client.shouldOverrideUrlLoading(view, "tel:5551234"));
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:5551234", dial.getDataString());

            // These schemes go to another app as ACTION_VIEW with the link unchanged.
            for (String link : new String[] {"mailto:a@b.example", "geo:1,2", "market://details?id=x", "vnd.youtube:abc"}) {
                assertTrue(client.shouldOverrideUrlLoading(view, link));
                Intent viewer = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, viewer.getAction());
                assertEquals(link, viewer.getDataString());
            }

            // The app's own mivorio scheme is also handed off as an intent.
            assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://page"));
            assertEquals("mivorio://page", shadowOf(activity).getNextStartedActivity().getDataString());

            // An https link returns false, so the WebView loads it itself and no activity starts.
            assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/a"));
            assertNull(shadowOf(activity).getNextStartedActivity());

            // No app takes the app link: the failure toast shows
            shadowOf(app).checkActivities(true);
            assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://page"));
            assertEquals(app.getString(R.string.failed_to_open_url, "page"), ShadowToast.getTextOfLatestToast());
            // Turned off again so the next screen in the loop starts with checks off.
            shadowOf(app).checkActivities(false);
        }
    }

    @Test
    public void refreshAndRetryReloadTheShownPage() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            WebView view = webView(activity);
            String page = "https://example.com/page";
            // The client records page as shown; the later loadUrl of another address does not
            // change that, so refresh must reload page and not the last URL loaded.
            client(activity).onPageStarted(view, page, null);
            view.loadUrl("https://example.com/other");

            // Work posted during setup has to run before the toolbar's menu is read.
            ShadowLooper.idleMainLooper();
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            assertTrue(activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.refresh)));
            assertEquals(page, shadowOf(view).getLastLoadedUrl());

            // A load error blanks the view to about:blank and shows a dialog whose positive button
            // loads page again.
            client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(page, shadowOf(view).getLastLoadedUrl());
        }
    }
}
