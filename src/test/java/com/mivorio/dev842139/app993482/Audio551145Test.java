/*
 * Robolectric tests of the Audio551145 playlist screen working with AudioService and
 * AudioCacheService. Each test acts through buttons, menu or context-menu items and calls
 * services.run() before asserting. It then reads the outcome from the services and from the rows'
 * activated and selected states. A local HttpServer serves a comma-separated status line at
 * /7.html and one short body at every other path, so live and remote tracks resolve without
 * outside network. The default list is intro.mp3, theme.mp3 and bonus.mp3, in that order.
 */
package com.mivorio.dev842139.app993482;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio551145Test {
    /**
     * Intent extras are keyed with this package prefix, as the ringtone check shows.
     */
    private static final String PREFIX = "com.mivorio.dev842139.app993482.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceRunner services;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        services = ServiceRunner.forScreens();
        // Port 0 asks the OS for a free port and backlog 0 takes the system default; base is built
        // from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The track-info test expects this line's 5, 4, 128 and closing title to show as
            // listeners, unique listeners, bitrate and title.
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
                    ? "<html><body>5,1,9,50,4,128,Studio Live</body></html>".getBytes() : "ID3 song bytes".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Passing the body length sends a fixed Content-Length; closing the body stream
            // completes the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Kept so a test can pause, destroy or recreate the very screen that open() built.
     */
    private ActivityController<Audio551145> controller;

    private Audio551145 open() throws Exception {
        // setup() takes the screen through create, start and resume; services.run() then lets the
        // services handle what start-up asked of them.
        controller = Robolectric.buildActivity(Audio551145.class).setup();
        services.run();
        return controller.get();
    }

    /** The screen with its saved list: the two assets, a live stream and a remote file on the local server. */
    private Audio551145 openWithRemoteTracks() throws Exception {
        // The same array fills the first three arguments of expand, and types sets each entry's
        // kind.
        String[] files = {"theme.mp3", "intro.mp3", base + "/live", base + "/remote.mp3"};
        String[] types = {"asset", "asset", "live", "remote"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio551145.class.getName(), "Audio551145/playlist_7");
        // Saving this list before open makes the screen show these four entries instead of its
        // default three.
        new Playlist.PlaylistLoader(expander.expand(files, files, files, types).build()).save(app, "Audio551145_playlist.json");
        return open();
    }

    private static RecyclerView.Adapter<?> list(Audio551145 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The row view that shows the given title. */
    private static View row(Audio551145 screen, String title) {
        // Only laid-out children are searched, so a row that is not on screen gives null.
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (title.equals(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString()))
                return rows.getChildAt(i);
        }
        return null;
    }

    private static boolean shown(Audio551145 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(Audio551145 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        services.run();
    }

    /**
     * The item id carries the track position and the group picks the action: these tests use 1 for
     * ringtone, 4 for share, 6 for track info and 12 for download.
     */
    private static RoboMenuItem menuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private void contextItem(Audio551145 screen, int group, int position) throws Exception {
        screen.onContextItemSelected(menuItem(group, position));
        services.run();
    }

    @Test
    public void opensAndListsItsTracks() throws Exception {
        Audio551145 screen = open();
        assertEquals("Studio Seven", screen.getTitle().toString());
        // With no saved list the screen shows its three default tracks.
        assertEquals(3, list(screen).getItemCount());
        assertEquals("bonus.mp3", ((AudioItem) ((TrackListAdapter) list(screen)).getItem(2)).url);
    }

    @Test
    public void playPauseNextAndPreviousReachTheServiceAndTheButtonsFollowIt() throws Exception {
        Audio551145 screen = open();
        AudioService audio = services.get(AudioService.class);
        // Row 0 of the default list is Intro, so playback starts on intro.mp3.
        screen.onTrackClick(0);
        services.run();
        assertTrue(audio.isPlaying());
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));
        assertEquals("Intro", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // Playing marks the current row activated but not selected.
        assertTrue(row(screen, "Intro").isActivated() && !row(screen, "Intro").isSelected());

        // Moving the main looper on 1.5 s pushes the playback position past 1500 ms, which the
        // check after resuming relies on.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
        // Paused keeps the row activated and also sets it selected.
        assertTrue(row(screen, "Intro").isActivated() && row(screen, "Intro").isSelected());
        click(screen, R.id.play);
        assertTrue(audio.isPlaying() && audio.getPosition() >= 1500);
        // From intro.mp3, next goes to theme.mp3 and previous comes back.
        click(screen, R.id.next);
        assertEquals("theme.mp3", audio.getCurrentItem().url);
        click(screen, R.id.prev);
        assertEquals("intro.mp3", audio.getCurrentItem().url);
        assertTrue(shown(screen, R.id.pause));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        services.run();
        // Stop clears the highlight even though Intro is still the current index.
        assertTrue(audio.isStopped() && !row(screen, "Intro").isActivated());
    }

    @Test
    public void shuffleAndRepeatChangeAndPersist() throws Exception {
        Audio551145 screen = open();
        click(screen, R.id.indicator_shuffle);
        // shuffled until Theme leaves its row: a tap on the row that shows it then plays it
        for (int i = 0; i < 20 && "Theme".equals(((AudioItem) ((TrackListAdapter) list(screen)).getItem(1)).title); i++) {
            // Off and then on again gives a new order and leaves shuffle on; the 20 rounds cap the
            // loop.
            click(screen, R.id.indicator_shuffle);
            click(screen, R.id.indicator_shuffle);
        }
        // The tap must play theme.mp3, so row taps map through the shuffled order.
        row(screen, "Theme").performClick();
        services.run();
        assertEquals("theme.mp3", services.get(AudioService.class).getCurrentItem().url);
        // Two taps move repeat from its starting mode to ALL_TRACKS.
        click(screen, R.id.indicator_repeat);
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.get(AudioService.class).getRepeatMode());

        // the screen closes and opens again
        controller.pause().stop().destroy();
        Audio551145 again = open();
        // A track is played so the service reports the modes the reopened screen holds.
        again.onTrackClick(0);
        services.run();
        AudioService audio = services.get(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndALiveStreamsStatus() throws Exception {
        Audio551145 screen = openWithRemoteTracks();
        // Group 6, position 0 asks for info on theme.mp3, whose tags give artist Studio Seven and
        // year 2022.
        contextItem(screen, 6, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Studio Seven", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2022", ((TextView) info.findViewById(R.id.year_text)).getText().toString());

        // Robolectric prepares a managed dialog only when it creates it: close this one for good
        screen.removeDialog(2);
        // Position 2 is the live stream at base + "/live", and its status comes from the server's
        // /7.html.
        contextItem(screen, 6, 2);
        info = ShadowDialog.getLatestDialog();
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains("Listeners: 5 (4 unique)") && status.contains("128 kbps"));
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Studio Live"));

        // a rotation keeps the dialog's state and the list
        Audio551145 rotated = controller.recreate().get();
        services.run();
        assertTrue(rotated.showingTrackInfo);
        assertEquals(status, rotated.trackInfoShoutcast);
        // Four rows show that the saved list, not the default three, came back.
        assertEquals(4, list(rotated).getItemCount());

        // a rotation while an asset's tags are read: the system prepares the restored progress
        // dialog before the list is loaded again, and the track's own title shows
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextItem(rotated, 6, 0);
        Audio551145 again = controller.recreate().get();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        again.showDialog(3);
        // Idling delivers the finished read; in the saved list the track's title is its file name.
        ShadowLooper.idleMainLooper();
        assertEquals("theme.mp3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void theRingtoneItemAsksForThePermissionsThenStartsSetRingtoneService() throws Exception {
        Audio551145 screen = open();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS denied, the ringtone item shows a dialog whose positive button opens
        // the system's write-settings screen for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(menuItem(1, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The permission is granted and storage mounted before the result comes back. The screen
        // goes on even though the result code is 0 (RESULT_CANCELED).
        screen.onActivityResult(50, 0, null);
        // A grant result of 0 is PERMISSION_GRANTED, and it is the last step before
        // SetRingtoneService starts.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        Intent ringtone = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        // Position 1 of the default list is theme.mp3.
        assertEquals("theme.mp3", ((AudioItem) ringtone.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).url);
    }

    @Test
    public void shareSendsTheText() throws Exception {
        Audio551145 screen = open();
        // Group 4, position 1 shares Theme, and the text joins "Listening to", the title and the
        // url with spaces.
        screen.onContextItemSelected(menuItem(4, 1));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Theme theme.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onTrackClick(0);
        services.run();
        // The toolbar's share item shares the playing track, here Intro.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        assertEquals("Listening to Intro intro.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private void refresh(Audio551145 screen) throws Exception {
        // Pending main-thread work runs first so the toolbar's refresh item exists when it is
        // looked up.
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertTrue(screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.refresh)));
        services.run();
    }

    @Test
    public void refreshExpandsTheListAndKeepsThePlayingTrack() throws Exception {
        Audio551145 screen = openWithRemoteTracks();
        assertEquals(4, list(screen).getItemCount());
        // theme.mp3 is position 0 of the saved list.
        screen.onTrackClick(0);
        services.run();
        refresh(screen);
        // Refresh replaces the four saved entries with the three default tracks, and theme.mp3
        // stays the current track.
        assertEquals(3, list(screen).getItemCount());
        assertEquals("bonus.mp3", ((AudioItem) ((TrackListAdapter) list(screen)).getItem(2)).url);
        AudioService audio = services.get(AudioService.class);
        assertEquals("theme.mp3", audio.getCurrentItem().url);

        // again, to the same tracks
        refresh(screen);
        // A second refresh to the same tracks leaves playback running and the Theme row still
        // activated.
        assertTrue(audio.isPlaying());
        assertEquals("theme.mp3", audio.getCurrentItem().url);
        assertTrue(row(screen, "Theme").isActivated());
        // Theme is at index 1 of the refreshed list, so next reaches bonus.mp3 at index 2, which
        // shows the current index moved to the track's new position.
        click(screen, R.id.next);
        assertEquals("bonus.mp3", audio.getCurrentItem().url);
    }

    @Test
    public void downloadFromTheContextMenuReachesTheCache() throws Exception {
        // the cache keeps its files only on Wi-Fi
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Audio551145 screen = openWithRemoteTracks();
        // Group 12, position 3 downloads base + "/remote.mp3".
        contextItem(screen, 12, 3);
        AudioCacheService cache = services.get(AudioCacheService.class);
        assertTrue(cache.isInCache(base + "/remote.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(base + "/remote.mp3").state);
    }
}
