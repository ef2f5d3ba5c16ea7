/*
 * Covers `Playlist`, its loader and expander, and `AudioItem`, without a running service. The
 * loader round-trip writes a list to app storage and reads it back with its modes, folder, index
 * and timestamp. A missing file throws and marks the loader failed. The expander is exercised from
 * resource arrays and from an M3U served by a local HTTP server, including a failed fetch and a
 * cancel. The last test walks `advance` and `previous` through each repeat mode at the list's ends
 * and checks that `shuffle` keeps the current track.
 */
package com.mivorio.dev842139.app993482;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist list(String... files) {
        String[] types = new String[files.length];
        // The one array serves as files, titles and descriptions, so each title equals its file
        // name.
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander("Owner", "Owner/playlist_1").expand(files, files, files, types).build();
    }

    @Test
    public void writtenPlaylistReadsBackWithTracksModesAndTimestamp() throws Exception {
        Playlist playlist = list("a.mp3", "b.mp3");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.artist = "Someone";
        playlist.setCurrentIndex(1);
        // Taken before saving so the stored timestamp can be bounded between this and the time of
        // reading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Owner_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "Owner_playlist.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.readPlaylist(context);
        assertTrue(read.isEqualTo(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals("Someone", read.artist);
        assertEquals("Owner/playlist_1", read.folder);
        assertEquals(1, read.getCurrentIndex());
        assertFalse(loader.isFailed());

        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            missing.open(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            // The loader marks itself failed before the FileNotFoundException leaves `open`.
            assertTrue(missing.isFailed());
        }
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem();
        item.title = "T";
        item.artist = "A";
        item.album = "B";
        item.year = "2001";
        item.url = "http://127.0.0.1/s";
        item.description = "D";
        // A LIVE item must come back live and not cacheable after the parcel round trip.
        item.source = AudioItem.Source.LIVE;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals("T|A|B|2001|D", copy.title + "|" + copy.artist + "|" + copy.album + "|" + copy.year + "|" + copy.description);
        assertTrue(copy.source.isLive());
        assertFalse(copy.isCacheable());
        // Two empty items never count as the same track.
        assertFalse(AudioItem.isSameTrack(AudioItem.empty(), AudioItem.empty()));
    }

    @Test
    public void expanderBuildsFromArraysAndExpandsAnAssetPlaylist() {
        // Audio551145's arrays include an entry that can be expanded; Audio551119's have none.
        assertTrue(Playlist.isExpandable(context, R.array.Audio551145_track_types, R.array.Audio551145_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio551119_track_types, R.array.Audio551119_track_files));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio551145/playlist_7";
        expander.ownerName = "Audio551145";
        Playlist playlist = expander.withResources(context, R.array.Audio551145_track_files, R.array.Audio551145_track_titles,
                R.array.Audio551145_track_descriptions, R.array.Audio551145_track_types).build();
        assertEquals(3, playlist.size());
        assertEquals("Intro", playlist.getItem(0).title);
        assertEquals("bonus.mp3", playlist.getTrackUri(2));
        assertEquals("Bonus", playlist.getItem(2).title);
        assertTrue(playlist.getItem(2).isAsset());
        // The list's id comes from `ownerName`, not from the folder name.
        assertEquals("Audio551145", playlist.id);
    }

    @Test
    public void expanderExpandsARemotePlaylistAndACancelledOneYieldsNothing() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // One entry has a title line and a relative path; the other is an absolute URL with no
            // title.
            byte[] body = "#EXTM3U\n#EXTINF:10,First\nfirst.mp3\nhttp://127.0.0.1/live\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String[] files = {"intro.mp3", base + "/list.m3u"};
            String[] types = {"asset", "m3u"};
            Playlist playlist = new Playlist.PlaylistExpander("Owner", "Owner/p").expand(files, files, files, types).build();
            // Three tracks: the asset plus the two entries of the M3U.
            assertEquals(3, playlist.size());
            assertEquals("First", playlist.getItem(1).title);
            // The relative entry resolves against the M3U's own address on the server.
            assertEquals(base + "/first.mp3", playlist.getTrackUri(1));
            assertTrue(playlist.getItem(1).isCacheable());
            assertEquals("http://127.0.0.1/live", playlist.getTrackUri(2));

            // The server has no `gone.m3u` and answers 404, so a list whose only entry fails to
            // expand builds to null.
            assertNull(new Playlist.PlaylistExpander("Owner", "Owner/p").expand(new String[] {base + "/gone.m3u"}, files, files, new String[] {"m3u"}).build());

            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Owner", "Owner/p").expand(files, files, files, types);
            // Cancelling before `build` makes it return null.
            cancelled.cancel();
            assertNull(cancelled.build());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void advancePreviousAndShuffleFollowTheModesAtTheEnds() {
        Playlist playlist = list("a", "b", "c");
        playlist.setCurrentIndex(2);
        // With repeat off, completing the last of three tracks leaves no current track (-1).
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Each pass starts at the last track; wrapping to the start under ALL_TRACKS must leave
        // the shuffled order unchanged, which `hasSameOrder` checks against a fresh list.
        for (int i = 0; i < 10; i++) {
            playlist.setCurrentIndex(2);
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            assertTrue(playlist.hasSameOrder(list("a", "b", "c")));
        }
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        // `previous` from index 0 wraps to the last index, 2, under ALL_TRACKS.
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        // ONE_TRACK repeats only on completion: a manual advance from index 2 still runs off the
        // end to -1.
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        // Under ONE_TRACK, `previous` at index 0 does not wrap and stays at 0.
        assertEquals(0, playlist.getCurrentIndex());

        Playlist other = list("a", "b", "c");
        playlist.setCurrentIndex(1);
        // Shuffles up to 20 times until the order differs, which leaves room for a shuffle that
        // happens to keep the order.
        for (int i = 0; i < 20 && playlist.hasSameOrder(other); i++)
            playlist.shuffle();
        assertFalse(playlist.hasSameOrder(other));
        assertTrue(playlist.hasSameId(other));
        // The current track stays "b" after shuffling, whatever its new index.
        assertEquals("b", playlist.getCurrent().url);
    }
}
