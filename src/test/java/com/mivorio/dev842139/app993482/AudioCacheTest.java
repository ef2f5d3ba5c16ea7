/*
 * Robolectric tests of AudioCacheService and AudioCacheMap, covering: downloading from a local
 * HttpServer; refusing an HTML page; cancelling and deleting; saving and reloading the map;
 * merging another map file; recording a download made for another cache file; evicting past
 * capacity. One LocalBroadcastManager receiver keeps the last dotted segment of each broadcast
 * action in heard. AsyncTask work runs inline, and each test drives its own ServiceRunner, calling
 * run() after every step before it asserts.
 */
package com.mivorio.dev842139.app993482;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.mivorio.dev842139.app993482.";
    /**
     * Served for every path, so file sizes are checked against its length.
     */
    private static final byte[] SONG = "ID3 not really a song, but bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager keeps the first test's receivers: start afresh
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTask bodies now run synchronously on the submitting thread instead of on a
        // background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A 500 ms delay on /slow paths gives the cancel test time to cancel before the reply.
            if (path.startsWith("/slow")) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
            }
            // .html paths get text/html, which the cache ends in ERROR; all other paths get
            // audio/mpeg.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Each name becomes PREFIX + "AudioCache.broadcast." + name.
        for (String what : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + what);
        // This one is also recorded as "SAVED", so heard cannot tell the updater's save from the
        // cache's own.
        filter.addAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
        // An intent matches only if the filter holds every category the intent carries, and the
        // senders here add CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An action ending in ".DOWNLOADED" is recorded as "DOWNLOADED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AudioCacheService startCache(ServiceRunner runner, String cacheFile) throws Exception {
        // START has to be handled before the service instance can be fetched from the runner.
        app.startService(new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class));
        runner.run();
        AudioCacheService cache = runner.get(AudioCacheService.class);
        // Each test names its own cache file, so saved maps do not carry over between tests.
        cache.switchCache(cacheFile);
        runner.run();
        // Start-up broadcasts are cleared so assertions see only the test's own steps.
        heard.clear();
        return cache;
    }

    @Test
    public void downloadFetchesIntoTheCacheThenAnswersAlreadyInCacheAndRefusesHtml() throws Exception {
        ServiceRunner runner = new ServiceRunner();
        AudioCacheService cache = startCache(runner, "d_cache.dat");
        String uri = base + "/song.mp3";
        app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri));
        runner.run();
        assertTrue(heard.contains("DOWNLOADING"));
        assertTrue(heard.contains("DOWNLOADED"));
        assertTrue(cache.isInCache(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        // The file on disk holds exactly the served bytes.
        assertEquals(SONG.length, new File(cache.getLocalPath(uri)).length());
        // getLocalPath and getCacheFile agree on where a cached URL lives.
        assertEquals(cache.getLocalPath(uri), cache.getCacheFile(cache.getFileName(uri)));

        heard.clear();
        // A second request for a cached URL still returns true, but it only broadcasts
        // ALREADY_IN_CACHE.
        assertTrue(cache.download(uri));
        runner.run();
        assertEquals("[ALREADY_IN_CACHE]", heard.toString());
        // no download runs, so no "downloading" notification stays up
        assertTrue(shadowOf(cache).isForegroundStopped());

        String page = base + "/page.html";
        // The HTML page is accepted for download, yet it ends in ERROR and no file is kept.
        assertTrue(cache.download(page));
        runner.run();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertFalse(cache.isInCache(page));
        assertFalse(new File(cache.getLocalPath(page)).exists());
    }

    @Test
    public void cancelStopsADownloadAndDeleteRemovesTheFile() throws Exception {
        ServiceRunner runner = new ServiceRunner();
        AudioCacheService cache = startCache(runner, "c_cache.dat");
        String slow = base + "/slow.mp3";
        cache.download(slow);
        // The cancel comes before run(), while the slow reply is still pending.
        cache.cancelDownload(slow);
        runner.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);
        assertFalse(cache.isInCache(slow));
        assertFalse(new File(cache.getLocalPath(slow)).exists());

        String uri = base + "/keep.mp3";
        cache.download(uri);
        runner.run();
        String path = cache.getLocalPath(uri);
        assertTrue(new File(path).exists());
        // deleting a local file needs no network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Deleting broadcasts DELETED, removes the file and clears the in-cache flag.
        assertTrue(cache.deleteCachedFile(uri));
        runner.run();
        assertTrue(heard.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void switchAndMergeRoundTripTheMapThroughItsFiles() throws Exception {
        ServiceRunner first = new ServiceRunner();
        AudioCacheService cache = startCache(first, "a_cache.dat");
        // Entries are set directly, without any download.
        cache.setInCache("http://x/1.mp3", true);
        cache.setState("http://x/1.mp3", CacheItem.CacheState.DOWNLOADED);
        // SAVE_CACHE writes the map to a_cache.dat in the app's files directory and broadcasts
        // SAVED.
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        first.run();
        assertTrue(heard.contains("SAVED"));
        assertTrue(app.getFileStreamPath("a_cache.dat").exists());

        AudioCacheMap other = new AudioCacheMap();
        other.setState("http://x/2.mp3", CacheItem.CacheState.READY);
        // A second map is written to m_cache.dat without going through the service.
        other.save(app, "m_cache.dat", new DownloadCallback());

        // another run of the app: nothing in memory
        cache.onDestroy();
        first.run();
        // Clearing the map held in memory for a_cache.dat makes the next start read it back from
        // the file.
        AudioCacheService.putCacheMap("a_cache.dat", null);
        ServiceRunner second = new ServiceRunner();
        AudioCacheService again = startCache(second, "a_cache.dat");
        assertTrue(again.isInCache("http://x/1.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, again.getItem("http://x/1.mp3").state);

        // The merge adds m_cache.dat's entry, keeps the existing one, broadcasts LOADED and then
        // deletes m_cache.dat.
        again.mergeCache("m_cache.dat");
        second.run();
        assertTrue(heard.contains("LOADED"));
        assertTrue(again.hasItem("http://x/2.mp3"));
        assertTrue(again.isInCache("http://x/1.mp3"));
        assertFalse(app.getFileStreamPath("m_cache.dat").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        ServiceRunner runner = new ServiceRunner();
        startCache(runner, "x_cache.dat");
        // The active cache is x_cache.dat, but this broadcast names other_cache.dat, so the
        // updater records the entry in that file instead.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat")
                .putExtra(PREFIX + "extra.FROM_URI", "http://x/3.mp3")
                .putExtra(PREFIX + "extra.TO_PATH", "/somewhere/3.mp3"));
        runner.run();
        assertTrue(heard.contains("SAVED"));
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "other_cache.dat", new DownloadCallback());
        assertTrue(saved.isInCache("http://x/3.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState("http://x/3.mp3"));
        // The stored file name is 3.mp3, the last segment of both the path and the URI.
        assertEquals("3.mp3", saved.getFileName("http://x/3.mp3"));
    }

    @Test
    public void anEntryPastTheCapacityIsEvictedWithItsFile() throws Exception {
        List<String> evicted = new ArrayList<>();
        // With capacity 2, the third entry forces one eviction, and the callback records the key
        // with the flag it receives.
        AudioCacheMap map = new AudioCacheMap(2, (key, filename, ok) -> evicted.add(key + " " + ok));
        List<File> files = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            String key = "http://x/" + i + ".mp3";
            File file = new File(map.createLocalPath(key));
            // The parent directory may not exist yet, and createNewFile must return true, so each
            // file is new.
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
            files.add(file);
            map.setLocalPath(key, file.getPath());
        }
        // Only the oldest entry, 1.mp3, is evicted, with flag true, and its file is deleted, while
        // 3.mp3 stays.
        assertEquals("[http://x/1.mp3 true]", evicted.toString());
        assertFalse(map.hasItem("http://x/1.mp3"));
        assertFalse(files.get(0).exists());
        assertTrue(files.get(2).exists() && map.hasItem("http://x/3.mp3"));
    }
}
