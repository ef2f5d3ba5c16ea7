/*
 * Runs the same tests on each of the eight `Audio*_PlaylistManager` services; each is loaded by
 * name and its static methods are called through reflection. `setUp` clears the manager's current
 * playlist and the broadcast manager, then records each broadcast as its last action part plus any
 * STATUS extra in `heard`. Tests start requests through `ServiceRunner`, or drive the service
 * directly when a request must stay in progress. Then they compare the broadcast sequence, the
 * manager's current playlist and status, and, where one exists, the playlist that `AudioService`
 * holds.
 */
package com.mivorio.dev842139.app993482;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import org.junit.runner.RunWith;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The eight PlaylistManagers are one service under eight names, each its own code: each test runs for each. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.mivorio.dev842139.app993482.";
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        // The suffixes name both the manager class and the action prefix that each manager's
        // broadcasts use.
        for (String screen : new String[] {"551119", "551122", "551131", "551136", "551137", "551139", "551144", "551145"})
            managers.add(new Object[] {screen});
        return managers;
    }

    private final String screen;
    private final Class<? extends Service> type;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final ServiceRunner runner = new ServiceRunner();

    public PlaylistManagerTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        // Fails at construction if a suffix has no matching manager class.
        this.type = Class.forName(PREFIX + "Audio" + screen + "_PlaylistManager").asSubclass(Service.class);
    }

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The current playlist is static, so it is cleared to keep one test's list from leaking
        // into the next.
        invoke("setCurrentPlaylist", new Class<?>[] {Playlist.class}, (Object) null);
        IntentFilter filter = new IntentFilter();
        for (String what : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "Audio" + screen + ".PlaylistManager.broadcast." + what);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, a load of a missing file is recorded as "PLAYLIST_NOT_LOADED
                // NOT_FOUND".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * Only static methods are called, so the receiver is null; `setAccessible` allows private
     * ones.
     */
    private Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = type.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private LoadStatus status() throws Exception {
        // The managers name their status query differently, so each name is tried in turn; only a
        // missing method moves on to the next, and any other failure propagates.
        for (String name : new String[] {"readStatus", "getStatus", "getStoredStatus"}) {
            try {
                return (LoadStatus) invoke(name, new Class<?>[] {ContextWrapper.class}, app);
            } catch (NoSuchMethodException tryNext) {
            }
        }
        throw new NoSuchMethodException("status query");
    }

    private Intent request(String action) {
        return new Intent(PREFIX + "Audio" + screen + ".PlaylistManager.action." + action, null, app, type);
    }

    /** A list of the screen, in the asset folder of Audio551145, whose arrays the expansions use. */
    private Playlist playlist(String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        // Every track is an asset in Audio551145's folder, and the list's owner is this screen, so
        // the manager treats it as its own.
        return new Playlist.PlaylistExpander(PREFIX + "Audio" + screen, "Audio551145/playlist_7").expand(files, files, files, types).build();
    }

    private Intent expand() {
        // The four arrays are Audio551145's, whose types include an expandable entry, so the
        // expansion yields more tracks than the empty starting list.
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio551145_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio551145_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio551145_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio551145_track_types);
    }

    @Test
    public void loadOfASavedPlaylistIsBroadcastAndHandedToAudioService() throws Exception {
        // The saved file holds two tracks while `AudioService` holds one, so both sizes reaching
        // two shows that the load replaced both.
        new Playlist.PlaylistLoader(playlist("a.mp3", "b.mp3")).save(app, "list.json");
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(playlist("a.mp3"));

        app.startService((Intent) invoke("createLoadIntent", new Class<?>[] {Context.class, String.class}, app, "list.json"));
        runner.run();
        assertEquals("[PLAYLIST_LOADED]", heard.toString());
        assertEquals(2, ((Playlist) invoke("getCurrentPlaylist", new Class<?>[0])).size());
        assertEquals(2, audio.getPlaylist().size());
        assertEquals(LoadStatus.FRESH, status());
    }

    @Test
    public void loadWithoutAFileOrOfAnOldOneOrWithoutANameIsNotLoaded() throws Exception {
        app.startService(request("LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        runner.run();
        new Playlist.PlaylistLoader(playlist("a.mp3")).save(app, "old.json");
        // Waits longer than the 10 ms MAX_AGE given below, so the file just written counts as too
        // old.
        Thread.sleep(20);
        app.startService(request("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        runner.run();
        assertEquals(LoadStatus.STALE, status());
        // An empty file name is a failure, not a miss: it broadcasts ERROR with ERROR_LOADING, and
        // the stored status follows.
        app.startService(request("LOAD").putExtra(EXTRA + "FILENAME", ""));
        runner.run();
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED STALE, ERROR ERROR_LOADING]", heard.toString());
        assertEquals(LoadStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesItThenSaveWritesTheFile() throws Exception {
        // The manager starts from an empty list of this screen, which the expansion fills from the
        // arrays.
        invoke("setCurrentPlaylist", new Class<?>[] {Playlist.class}, playlist());
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(playlist());
        app.startService(expand()
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        runner.run();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        Playlist expanded = (Playlist) invoke("getCurrentPlaylist", new Class<?>[0]);
        // The third track comes from the expansion; the resource arrays give it "bonus.mp3".
        assertEquals("bonus.mp3", expanded.getTrackUri(2));
        assertTrue(audio.getPlaylist().isEqualTo(expanded));
        assertEquals(LoadStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("expanded.json").exists());

        // SAVE writes the current, now expanded, list to a new file, which is read back and
        // compared.
        app.startService(request("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        runner.run();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "saved.json");
        assertTrue(loader.readPlaylist(app).isEqualTo(expanded));
    }

    @Test
    public void cancelDuringAnExpansionEndsCancelled() throws Exception {
        invoke("setCurrentPlaylist", new Class<?>[] {Playlist.class}, playlist());
        // The expansion reads the list's playlist file through the app context: hold it there
        CountDownLatch expanding = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // The wrapper signals `expanding` when the expansion reaches the assets, then blocks until
        // `cancelled` is released or five seconds pass.
        ReflectionHelpers.setStaticField(MivorioApplication.class, "appContext", new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                expanding.countDown();
                try {
                    cancelled.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                return super.getAssets();
            }
        });
        Service manager = Robolectric.buildService(type).create().get();
        // Runs off the test thread on the service's own looper, so the test waits on `expanding`
        // rather than on the call.
        manager.onStartCommand(expand(), 0, 1);
        assertTrue(expanding.await(5, TimeUnit.SECONDS));
        assertTrue((Boolean) invoke("isExpanding", new Class<?>[] {ContextWrapper.class}, app));
        // Sent while the expansion is still blocked, so the cancel is in place before the
        // expansion resumes.
        manager.onStartCommand(request("CANCEL"), 0, 2);
        cancelled.countDown();
        // The service's looper and then the main looper are idled, so queued work finishes and the
        // error broadcast arrives before the asserts.
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        ShadowLooper.idleMainLooper();
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
        assertEquals("[ERROR CANCELLED_EXPANDING]", heard.toString());
    }
}
