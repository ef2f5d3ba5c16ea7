/*
 * Holds one screen's ordered tracks and a current position that moves by the repeat rules, plus
 * two helpers that produce such lists. PlaylistExpander builds a list from a screen's parallel
 * resource arrays: it turns each M3U entry into the tracks that entry names, copies its settings
 * and metadata in through expandInto, and shuffles last. PlaylistLoader saves a list as one JSON
 * object and reads it back in two steps: open parses the file and its save time, then readPlaylist
 * rebuilds the list. Both helpers keep a volatile state that another thread may set to cancelled,
 * and they check it between steps so that a cancelled run returns null.
 */
package com.mivorio.dev842139.app993482;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with its repeat and shuffle modes and the current track.
 */
public class Playlist {
    /**
     * OFF ends after the last track, ONE_TRACK replays a finished track, and ALL_TRACKS wraps at
     * both ends, as advance and previous apply them.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE is applied once, by PlaylistExpander.build, after every track has been added.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { AUTOMATIC }

    /** The track type whose entry is an M3U playlist file that expands into tracks. */
    static final String TYPE_PLAYLIST = "m3u";

    /**
     * A play request of AudioService that waits for the playlist of this id to be loaded, and
     * the track it is to play; null and -1 when none.
     */
    static volatile String pendingId;
    /**
     * Volatile, like pendingId, so a value written on one thread is visible to a reader on
     * another.
     */
    static volatile int pendingIndex = -1;

    /** The owner, the class name of the screen. */
    public String id;
    /** The playlist's name, such as "Audio551145/playlist_7". */
    public String name;
    /** The asset sub-folder of the asset tracks. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * PlaylistLoader neither saves nor reads the playback state, so a loaded list always starts as
     * Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // metadata, copied by the managers from one playlist to its expansion
    public String title, artist, album, genre, imageUrl, author, description, info, publisher, link,
            copyright, parent, sourcePath, owner;

    /**
     * Tracks in play order. Only this class and its nested helpers add to the list, and shuffle
     * reorders it in place.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means there is no current track. setCurrentIndex only ever stores -1 or a valid index,
     * and advance and previous keep the value within the list.
     */
    private int currentIndex = -1;

    /** Forgets the play request that waits for a playlist to load. */
    static void clearPending() {
        pendingId = null;
        pendingIndex = -1;
    }

    /** True when any of a screen's tracks is of a type that expands into more tracks. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // The loop stops at the shorter array, so unmatched entries of the longer one are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // The constant comes first, so a null type gives false. An m3u entry with an empty
            // file name does not count as expandable.
            if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0)
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // -1 and any index past the end are invalid, so getItem and getTrackUri return null for
        // them rather than throw.
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 on a three-track list, clears the current track to -1
        // instead of clamping it.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, so asking about index -1 gives false even when there is no
        // current track either.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks match by AudioItem.isSameAs, not by reference, and with duplicates the first
            // match wins.
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches nothing, not even a track whose own url is null.
            if (url != null && url.equals(items.get(i).url))
                return i;
        }
        return -1;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Moves to the next track. A finished track repeats under ONE_TRACK; past the last track the
     * list starts again under ALL_TRACKS, and otherwise ends (-1).
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            currentIndex = -1;
        }
    }

    /** Moves to the previous track; before the first one, to the last under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty())
            currentIndex = -1;
        else if (currentIndex > 0)
            currentIndex--;
        else
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        // The current track is kept as an object and found again after the shuffle with
        // List.indexOf, which compares with equals.
        AudioItem current = getCurrent();
        Collections.shuffle(items);
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    public boolean hasSameId(Playlist other) {
        // A null id never matches, not even when both lists have none.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list: same id, the same tracks in the same order and the same current track. */
    public boolean isEqualTo(Playlist other) {
        // The indexes are compared directly, so two lists that both have no current track (-1)
        // count as equal here.
        return hasSameId(other) && hasSameOrder(other) && currentIndex == other.currentIndex;
    }

    /** The same object, or the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this)
            return true;
        // The sizes are checked first, so the loop below never indexes past the end of the other
        // list.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Reads a playlist from a file in the app's files dir and writes one to it. A file holds one
     * JSON object: the save time, the playlist's fields and its tracks.
     */
    public static class PlaylistLoader {
        /**
         * PENDING until open or save starts, RUNNING while it works, and DONE or FAILED at the
         * end. CANCELLED is set from outside and then kept.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Written from the main thread to cancel. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in ms. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        /** A loader that reads. */
        public PlaylistLoader() {
        }

        /** A loader that writes the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        private void moveTo(LoadState next) {
            // Once CANCELLED, no later step overwrites the state, so a cancel outlasts a failure
            // or a finish.
            if (state != LoadState.CANCELLED)
                state = next;
        }

        private IOException fail(Exception cause) {
            moveTo(LoadState.FAILED);
            // Returns the exception rather than throwing it, so callers write "throw fail(e)".
            // JSON errors are wrapped so that callers only deal with IOException.
            return cause instanceof IOException ? (IOException) cause : new IOException(cause);
        }

        /** Reads the file's header and its save time; FileNotFoundException when there is no file. */
        public void open(Context context, String file) throws IOException {
            moveTo(LoadState.RUNNING);
            // The check comes after moveTo: a loader cancelled beforehand stays CANCELLED, reads
            // nothing, and keeps json null, so readPlaylist then returns null.
            if (isCancelled())
                return;
            try (InputStream in = context.openFileInput(file)) {
                // The whole file is read into memory as text before it is parsed.
                json = new JSONObject(readAll(in));
                // A missing "timestamp" throws JSONException, which fail turns into an
                // IOException.
                timestamp = json.getLong("timestamp");
            } catch (FileNotFoundException e) {
                // Same outcome as fail gives: FAILED unless cancelled, and the original
                // FileNotFoundException, so a caller can tell that no file exists.
                moveTo(LoadState.FAILED);
                throw e;
            } catch (IOException | JSONException e) {
                throw fail(e);
            }
        }

        /** The playlist of the file that open() read; null when cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            // Needs a successful open first. Without one json is null, the result is null, and the
            // state is left as it is.
            if (isCancelled() || json == null)
                return null;
            try {
                Playlist result = new Playlist();
                // Android's JSONObject.put removes a key when its value is null, so fields that
                // were null on save are absent here and come back as null through the optString
                // fallback.
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                // Both modes are required. A missing key throws JSONException and an unknown name
                // makes valueOf throw IllegalArgumentException, and both become a failure.
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONObject meta = json.getJSONObject("metadata");
                result.title = meta.optString("title", null);
                result.artist = meta.optString("artist", null);
                result.album = meta.optString("album", null);
                result.genre = meta.optString("genre", null);
                result.imageUrl = meta.optString("imageUrl", null);
                result.author = meta.optString("author", null);
                result.description = meta.optString("description", null);
                result.info = meta.optString("info", null);
                result.publisher = meta.optString("publisher", null);
                result.link = meta.optString("link", null);
                result.copyright = meta.optString("copyright", null);
                result.parent = meta.optString("parent", null);
                result.sourcePath = meta.optString("sourcePath", null);
                result.owner = meta.optString("owner", null);
                JSONArray tracks = json.getJSONArray("tracks");
                // Cancellation is checked before each track. A list read only in part is dropped
                // by the check after the loop.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = track.optString("title", null);
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    item.url = track.optString("url", null);
                    item.description = track.optString("description", null);
                    // Each track must have a source that names an AudioItem.Source constant, or
                    // the whole read fails.
                    item.source = AudioItem.Source.valueOf(track.getString("source"));
                    result.items.add(item);
                }
                // The saved index goes through setCurrentIndex, so an index beyond the tracks that
                // were read becomes -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                if (isCancelled())
                    return null;
                moveTo(LoadState.DONE);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw fail(e);
            }
        }

        /** Writes the playlist, with the time now, to the file. */
        public void save(Context context, String file) throws IOException {
            moveTo(LoadState.RUNNING);
            try {
                JSONObject out = new JSONObject();
                // The save time is what open later reads back into timestamp.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                // The raw index is stored, -1 included, and readPlaylist checks it again on load.
                out.put("currentIndex", playlist.currentIndex);
                JSONObject meta = new JSONObject();
                meta.put("title", playlist.title);
                meta.put("artist", playlist.artist);
                meta.put("album", playlist.album);
                meta.put("genre", playlist.genre);
                meta.put("imageUrl", playlist.imageUrl);
                meta.put("author", playlist.author);
                meta.put("description", playlist.description);
                meta.put("info", playlist.info);
                meta.put("publisher", playlist.publisher);
                meta.put("link", playlist.link);
                meta.put("copyright", playlist.copyright);
                meta.put("parent", playlist.parent);
                meta.put("sourcePath", playlist.sourcePath);
                meta.put("owner", playlist.owner);
                out.put("metadata", meta);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("title", item.title).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("url", item.url).put("description", item.description)
                            .put("source", item.source.name()));
                }
                out.put("tracks", tracks);
                File target = new File(context.getFilesDir(), file);
                // The JSON goes to a temporary file first and is renamed over the target only
                // after the writer has closed without error, so a failed write leaves the earlier
                // file unchanged.
                File temp = new File(context.getFilesDir(), file + ".tmp");
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")) {
                    writer.write(out.toString());
                }
                // renameTo reports failure by returning false, so it is turned into an IOException
                // here to end in FAILED.
                if (!temp.renameTo(target))
                    throw new IOException("cannot replace " + target);
                moveTo(LoadState.DONE);
            } catch (IOException | JSONException e) {
                throw fail(e);
            }
        }
    }

    /**
     * Builds a screen's playlist from its four parallel arrays of track files, titles,
     * descriptions and types. An entry of type "m3u" is a playlist file (an asset under the
     * folder, or an http(s) URL) whose entries become tracks when the playlist is built.
     */
    public static class PlaylistExpander {
        /**
         * There is no FAILED state: a read error leaves DONE and build returns null.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final Context context;
        private volatile State state = State.PENDING;
        /**
         * Empty until expand or withResources sets them, so building a fresh expander gives an
         * empty list.
         */
        private String[] files = new String[0], titles = new String[0], descriptions = new String[0], types = new String[0];

        public String name;
        public String ownerName;
        public String folder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title, artist, album, genre, imageUrl, author, description, info, publisher, link,
                copyright, parent, sourcePath, owner;

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        public PlaylistExpander(String id, String name) {
            this.context = MivorioApplication.getAppContext();
            // The id becomes the playlist's id in build.
            this.ownerName = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            // The four arrays are parallel: index i of each describes the same entry.
            return expand(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are stored as given and may differ in length. build walks files and
            // checks the length of each of the others.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /** The playlist; null when cancelled or when a playlist entry cannot be read. */
        public Playlist build() {
            // Cancellation is checked once before starting and then before each entry.
            if (state == State.CANCELLED)
                return null;
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = ownerName;
            playlist.name = name;
            // The folder falls back to the name. For example, with a null folder and name "a", the
            // assets are looked up under "a/".
            playlist.folder = folder != null ? folder : name;
            // Repeat, shuffle and metadata are copied before any tracks are added.
            playlist.expandInto(this);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // A missing description or title becomes null, and a missing type becomes "",
                // which track maps to ASSET.
                String description = i < descriptions.length ? descriptions[i] : null;
                String type = i < types.length ? types[i] : "";
                if (TYPE_PLAYLIST.equals(type)) {
                    try {
                        // One unreadable M3U entry aborts the whole build, and the tracks already
                        // added are dropped.
                        readM3u(playlist, files[i], description);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A CANCELLED state is kept instead of being overwritten with DONE.
                        if (!isCancelled())
                            state = State.DONE;
                        return null;
                    }
                } else {
                    playlist.items.add(track(files[i], i < titles.length ? titles[i] : null, description, type));
                }
            }
            if (isCancelled())
                return null;
            // The shuffle runs after every track is in. No track is current yet (-1), so there is
            // no position to keep.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            state = State.DONE;
            return playlist;
        }

        private static AudioItem track(String url, String title, String description, String type) {
            AudioItem item = new AudioItem();
            item.url = url;
            item.title = title;
            item.description = description;
            // "live" gives LIVE and "remote" gives REMOTE; anything else, "" included, gives
            // ASSET.
            item.source = "live".equals(type) ? AudioItem.Source.LIVE
                    : "remote".equals(type) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
            return item;
        }

        private void readM3u(Playlist playlist, String file, String description) throws IOException {
            // Remote is detected by a case-sensitive scheme prefix only.
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            HttpURLConnection connection = null;
            InputStream in;
            if (remote) {
                connection = (HttpURLConnection) new URL(file).openConnection();
                // Any response other than 200 aborts the read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + file);
                in = connection.getInputStream();
            } else {
                String folder = playlist.folder;
                in = context.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + file : file);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String line;
                String title = null;
                // Cancellation is checked before each line. Tracks already added stay, but build
                // then returns null.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    // An "#EXTINF:<duration>,<title>" line sets the title for the next entry; for
                    // example, "#EXTINF:123,Song A" gives "Song A". Other '#' lines are skipped.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma != -1 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean web = line.startsWith("http://") || line.startsWith("https://");
                        // Relative entries of a remote file are resolved against that file's URL
                        // with java.net.URL, so a bare file name lands in the same directory.
                        // Entries of an asset file are kept as written.
                        String url = web || !remote ? line : new URL(new URL(file), line).toString();
                        // Without an EXTINF title, the last path segment is used; for example,
                        // "dir/song.mp3" gives "song.mp3".
                        playlist.items.add(track(url, title != null ? title : line.substring(line.lastIndexOf('/') + 1),
                                description, web || remote ? "remote" : "asset"));
                        // Reset so that an EXTINF title applies to one entry only.
                        title = null;
                    }
                }
            } finally {
                // Runs whether the read succeeded or not. The input stream itself is closed
                // through the reader by try-with-resources.
                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    /**
     * Copies only the modes and metadata. id, name and folder are set by build.
     */
    private void expandInto(PlaylistExpander from) {
        repeatMode = from.repeatMode;
        shuffleMode = from.shuffleMode;
        title = from.title;
        artist = from.artist;
        album = from.album;
        genre = from.genre;
        imageUrl = from.imageUrl;
        author = from.author;
        description = from.description;
        info = from.info;
        publisher = from.publisher;
        link = from.link;
        copyright = from.copyright;
        parent = from.parent;
        sourcePath = from.sourcePath;
        owner = from.owner;
    }

    /**
     * Lines are joined with '\n', whatever the original line endings were. The stream is closed by
     * the caller's try block, not here.
     */
    private static String readAll(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null)
            text.append(line).append('\n');
        return text.toString();
    }
}
