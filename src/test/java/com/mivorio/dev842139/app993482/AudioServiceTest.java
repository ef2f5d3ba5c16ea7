/*
 * Drives `AudioService` directly through `onStartCommand` and listens for its local broadcasts,
 * together with those of `SetRingtoneService`. `setUp` resets the broadcast manager and registers
 * a receiver that appends each state or action name to `heard`, so tests compare whole event
 * sequences as strings. `send` delivers a command and idles the main looper so preparation,
 * completion and broadcasts finish before the asserts run. ShadowMediaPlayer gives every source a
 * 3000 ms duration, so playback starts without real media.
 */
package com.mivorio.dev842139.app993482;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev842139.app993482.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Clears the LocalBroadcastManager singleton so a manager tied to an earlier test's
        // application cannot keep that test's receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every media source reports a 3000 ms duration with no preparation delay; `getDuration`
        // is checked against this number.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter();
        for (String what : new String[] {"STATE_CHANGED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + what);
        filter.addAction(PREFIX + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(PREFIX + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                // A state broadcast records its STATE extra; any other broadcast records the last
                // dot-separated part of its action, such as RINGTONE_SET or ERROR.
                heard.add(state != null ? state : intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // Only created, not started: commands are fed to it directly by `send`.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static Playlist playlist(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The folder and owner name tie the list to Audio551119's assets and identity, and the
        // resource arrays supply its three tracks.
        expander.name = "Audio551119/playlist_0";
        expander.ownerName = "com.mivorio.dev842139.app993482.Audio551119";
        return expander.withResources(context, R.array.Audio551119_track_files, R.array.Audio551119_track_titles,
                R.array.Audio551119_track_descriptions, R.array.Audio551119_track_types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -1 means no TRACK_INDEX extra at all, so a play command without it resumes the current
        // track.
        if (index != -1)
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // Idling the main looper lets the media player's callbacks and the broadcasts run before
        // the next assert.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playPauseResumeSeekAndStop() {
        service.setPlaylist(playlist(app));
        // Index 1 is the second of three tracks, hence "two.mp3" and the title "Track two".
        send(service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing]", heard.toString());
        assertEquals("Track two", service.getNowPlayingText());
        assertEquals("two.mp3", service.getCurrentItem().url);
        assertEquals(3000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // A play command without an index resumes the paused track; the index stays 1.
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        service.seekTo(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(1500, service.getPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position, not 0.
        assertEquals(-1, service.getPosition());
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", heard.toString());
    }

    @Test
    public void nextPreviousAndTheEndOfTheListUnderEachRepeatMode() {
        service.setPlaylist(playlist(app));
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("two.mp3", service.getCurrentItem().url);
        send(service.getPrevAction(), -1);
        assertEquals("one.mp3", service.getCurrentItem().url);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Simulates the end of the current track, as if the media player had finished it.
        shadowOf(service.player).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals("one.mp3", service.getCurrentItem().url);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 2 is the last track, so completion under ALL_TRACKS wraps to index 0, "one.mp3".
        send(service.getPlayAction(), 2);
        shadowOf(service.player).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertEquals("one.mp3", service.getCurrentItem().url);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Under OFF, completing the last track has nowhere to go, so the service stops.
        send(service.getPlayAction(), 2);
        shadowOf(service.player).invokeCompletionListener();
        ShadowLooper.idleMainLooper();
        assertTrue(service.isStopped());
    }

    @Test
    public void aMediaErrorBroadcastsError() {
        service.setPlaylist(playlist(app));
        send(service.getPlayAction(), 0);
        heard.clear();
        // What 1 is MEDIA_ERROR_UNKNOWN and extra -1004 is MEDIA_ERROR_IO; the service stops and
        // then broadcasts ERROR.
        shadowOf(service.player).invokeErrorListener(1, -1004);
        ShadowLooper.idleMainLooper();
        assertEquals("[Stopped, ERROR]", heard.toString());
        // After the error on track 0 the service's `trackIndex` reads 1.
        assertEquals(1, service.trackIndex);
    }

    @Test
    public void playOfAPlaylistTheServiceLacksLoadsItThenPlays() throws Exception {
        Intent load = new Intent("load", null, app, AudioService.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "com.mivorio.dev842139.app993482.Audio551119")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        // Instead of playing, the service first fires the load PendingIntent, which starts a
        // service with action "load".
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());

        // Handing over the loaded list completes the deferred play, so index 2 from the original
        // intent plays "three.mp3".
        AudioService.onPlaylistLoaded(playlist(app));
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlaying());
        assertEquals("three.mp3", service.getCurrentItem().url);
    }

    @Test
    public void ringtoneIsSetForEachTypeAndAnItemWithoutAFileFails() throws Exception {
        // Runs the services the test starts from the application, one `run` per request.
        ServiceRunner runner = new ServiceRunner();
        AudioItem item = playlist(app).getItem(0);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int type : types) {
            app.startService(new Intent(app, SetRingtoneService.class)
                    .putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", item)
                    .putExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER", "Audio551119/playlist_0")
                    .putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", type));
            runner.run();
            // Each ringtone type must get its own default URI once its request has run.
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", heard.toString());

        // A remote item with no cached copy and no AUDIO_FOLDER gives the service no file to use,
        // so the fourth broadcast is ERROR.
        AudioItem missing = new AudioItem();
        missing.url = "http://127.0.0.1/not-cached.mp3";
        missing.source = AudioItem.Source.REMOTE;
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", missing)
                .putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        runner.run();
        assertEquals("ERROR", heard.get(3));
    }
}
