/*
 * Tests Downloader, LocalInfoTask and StreamInfoTask against a local HTTP server whose answers
 * come from the pages map. AsyncTasks run in place, so each execute does its background work
 * immediately. The callbacks arrive once the main looper is idled, and every callback appends to
 * heard, so each test reads results in the order the tasks were executed. The server is started
 * before each test and stopped after it.
 */
package com.mivorio.dev842139.app993482;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the local server answers for each path; a missing path answers 404. */
    private final Map<String, byte[]> pages = new HashMap<>();
    /**
     * Holds, in order, a LoadResult, an "url code" string, a TrackTags, or null when a callback is
     * handed null.
     */
    private final List<Object> heard = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Tasks run on the calling thread, so a page can be changed or removed right after an
        // execute without affecting that run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 asks for a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = pages.get(exchange.getRequestURI().getPath());
            // Length -1 sends a 404 with no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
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

    private final Downloader.ErrorCallback statusCallback = new Downloader.ErrorCallback() {
        @Override
        public void onResult(LoadResult result) {
            heard.add(result);
        }

        @Override
        public void onError(String url, int code) {
            // Errors become one string, for example base + "/stream -1", so a single equality
            // checks both the URL and the code.
            heard.add(url + " " + code);
        }
    };

    private final TrackInfoListener tagListener = tags -> heard.add(tags);

    private byte[] asset(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open(name)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    @Test
    public void aStatusLineIsParsedAndAFailingPageGivesItsCode() {
        // The page is served at /7.html, and the first assertion shows that a Downloader run on
        // base/stream reads it.
        pages.put("/7.html", "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>".getBytes());
        new Downloader(statusCallback).execute(base + "/stream");
        ShadowLooper.idleMainLooper();
        LoadResult result = (LoadResult) heard.get(0);
        // The first six comma fields map to current 12, status 1, peak 40, max 100, unique 9 and
        // bitrate 128; the rest, commas included, is the song title.
        assertEquals("12 1 40 100 9 128", result.currentListeners + " " + result.streamStatus + " " + result.peakListeners
                + " " + result.maxListeners + " " + result.uniqueListeners + " " + result.bitrate);
        assertEquals("Band - Song, live", result.getSongTitle());

        heard.clear();
        pages.put("/7.html", "<html><body>Not a status</body></html>".getBytes());
        new Downloader(statusCallback).execute(base + "/stream");
        // The first run has already read the page, so removing it now affects only the second run,
        // which gets a 404.
        pages.remove("/7.html");
        new Downloader(statusCallback).execute(base + "/stream");
        ShadowLooper.idleMainLooper();
        // Each failing run reports twice, first an error and then a null result: a page without a
        // status line gives -1 and a 404 gives -3.
        assertEquals(base + "/stream -1", heard.get(0));
        assertNull(heard.get(1));
        assertEquals(base + "/stream -3", heard.get(2));
        assertNull(heard.get(3));
    }

    @Test
    public void tagsAreReadFromAnAssetAndFromAUrlAndAFileWithoutTagsGivesNone() throws Exception {
        // Reads the tags from an asset file descriptor, with no network involved.
        new LocalInfoTask(tagListener).execute(app.getAssets().openFd("Audio551145/playlist_7/intro.mp3"));
        pages.put("/bonus.mp3", asset("Audio551145/playlist_7/bonus.mp3"));
        new StreamInfoTask(tagListener).execute(base + "/bonus.mp3");
        // Bytes with no tags give a null callback rather than empty tags.
        pages.put("/plain.mp3", "no tags at all, just bytes".getBytes());
        new StreamInfoTask(tagListener).execute(base + "/plain.mp3");
        ShadowLooper.idleMainLooper();
        TrackTags intro = (TrackTags) heard.get(0);
        assertEquals("Studio Seven|Seven Songs|2022", intro.artist + "|" + intro.album + "|" + intro.year);
        TrackTags bonus = (TrackTags) heard.get(1);
        assertEquals("Studio Seven|Extras|2023", bonus.artist + "|" + bonus.album + "|" + bonus.year);
        assertNull(heard.get(2));
    }

    @Test
    public void aCancelledTaskCallsBackNothing() {
        pages.put("/7.html", "<html><body>1,1,1,1,1,1,x</body></html>".getBytes());
        Downloader downloader = new Downloader(statusCallback);
        // AsyncTask sends a cancelled task's finish to onCancelled instead of onPostExecute, so
        // neither callback may add to heard.
        downloader.cancel(true);
        downloader.execute(base + "/stream");
        StreamInfoTask tags = new StreamInfoTask(tagListener);
        tags.cancel(true);
        tags.execute(base + "/7.html");
        ShadowLooper.idleMainLooper();
        assertTrue(heard.isEmpty());
    }
}
