/*
 * Checks the Audio551119 and Audio551131 screens through Robolectric, with a local HTTP server
 * standing in for a stream's status page. Each test opens a screen with `open`, which builds the
 * activity and then runs the started services. It then drives the screen through a track click or
 * a context-menu item and reads the dialog, toast or fields that result. `statusRequests` is
 * shared with the server handler, so a test can count how often a screen asked for a stream's
 * status. The last test also checks toolbar and control colours on Audio551145 for contrast.
 */
package com.mivorio.dev842139.app993482;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Audio551119 and Audio551131: Audio551145's screen under other names, each its own code. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented by the server thread on each hit to `/7.html`, so it is atomic; tests reset it
     * before each screen they open.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private ServiceRunner services;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        services = ServiceRunner.forScreens();
        // Port 0 lets the system pick a free port, which `base` reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every status request is answered 404 with no body (length -1), so a screen never gets a
        // status from this server.
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops at once, with no grace period, so the next test can bind its own server.
        server.stop(0);
    }

    private <T extends Activity> T open(Class<T> type) throws Exception {
        // `setup()` takes the activity through create, start and resume before any services run.
        T screen = Robolectric.buildActivity(type).setup().get();
        // Runs the services the screen started while it came up, so their results are in place
        // before the test reads the screen.
        services.run();
        return screen;
    }

    private void trackInfo(Activity screen, int position) throws Exception {
        // The item id is the track position and group 6 routes the selection to the track-info
        // handling that the tests expect; services run afterwards because the dialog's data is
        // fetched through them.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        services.run();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Opens the screen, lists its tracks, plays one through AudioService and shows its tags. */
    private void mainPath(Activity screen, int tracks, String second, String title, String artist) throws Exception {
        assertEquals(tracks, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        ((TrackListAdapter.TrackClickListener) screen).onTrackClick(1);
        services.run();
        AudioService audio = services.get(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(second, audio.getCurrentItem().url);
        // Asks for the tags of position 0, not of the playing track, so `title` and `artist`
        // belong to the first track.
        trackInfo(screen, 0);
        assertEquals(title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(artist, text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void audio551119MainPath() throws Exception {
        mainPath(open(Audio551119.class), 3, "two.mp3", "One", "Mivorio Voices");
    }

    @Test
    public void audio551131MainPathShowsTheTagsOfAFile() throws Exception {
        mainPath(open(Audio551131.class), 2, "evening.mp3", "Morning", "Daybreak Choir");
    }

    private static Playlist list(Class<?> owner, String folder, String file, String type) {
        // The one name serves as file, title and description, so a track's title equals its file;
        // the live-stream test relies on this when it expects the URL as the title.
        String[] files = {file};
        return new Playlist.PlaylistExpander(owner.getName(), folder).expand(files, files, files, new String[] {type}).build();
    }

    @Test
    public void bothAskNoMoreForTheStatusOfAStreamThatGaveNone() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(Audio551119.class, Audio551131.class)) {
            // Reset for each screen type, so the count of one below covers only the current
            // screen.
            statusRequests.set(0);
            Activity screen = open(type);
            ReflectionHelpers.setField(screen, "playlist", list(type, type.getSimpleName(), base + "/live", "live"));
            trackInfo(screen, 0);
            assertEquals(base + "/live", text(ShadowDialog.getLatestDialog(), R.id.title_text));
            assertEquals(base + "/live", ReflectionHelpers.getField(screen, "lastBadHtml"));
            // Drops dialog 2 so the second request builds its dialog afresh instead of showing the
            // old one.
            screen.removeDialog(2);
            trackInfo(screen, 0);
            // Two dialogs but one status request: after the 404 the screen keeps the URL in
            // `lastBadHtml` and does not ask again.
            assertEquals(1, statusRequests.get());
            assertEquals(base + "/live", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        }
    }

    @Test
    public void audio551131ToastsWhenAnAssetCannotBeOpened() throws Exception {
        Audio551131 screen = open(Audio551131.class);
        // The asset folder has no `missing.mp3`, so reading its size fails and the screen reports
        // it by toast.
        ReflectionHelpers.setField(screen, "playlist", list(Audio551131.class, "Audio551131/playlist_2", "missing.mp3", "asset"));
        trackInfo(screen, 0);
        assertEquals("Cannot get the size of missing.mp3", ShadowToast.getTextOfLatestToast());
    }

    private static void readable(int text, int background) {
        // 4.5:1 is the WCAG minimum contrast for normal text.
        assertTrue(ColorUtils.calculateContrast(text, background) >= 4.5);
    }

    @Test
    public void theToolbarTitleTrackTitleAndControlsStandOutOnTheToolbarsColour() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(Audio551145.class, Audio551119.class, Audio551131.class)) {
            Activity screen = open(type);
            Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
            int colour = ((ColorDrawable) toolbar.getBackground()).getColor();
            // The music controls must share the toolbar's colour, so one contrast check covers
            // text on both.
            assertEquals(colour, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
            // The toolbar's title is one of its TextView children; the other children are skipped.
            for (int i = 0; i < toolbar.getChildCount(); i++)
                if (toolbar.getChildAt(i) instanceof TextView)
                    readable(((TextView) toolbar.getChildAt(i)).getCurrentTextColor(), colour);
            readable(((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor(), colour);
            // borderless: the buttons draw no shape of their own under the tinted icons
            assertEquals(0, ((RippleDrawable) screen.findViewById(R.id.play).getBackground()).getNumberOfLayers());
        }
    }
}
