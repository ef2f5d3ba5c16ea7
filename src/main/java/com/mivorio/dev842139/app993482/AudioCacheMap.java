/*
 * Keeps a capacity-bounded, insertion-ordered map from track URI to CacheItem, whose files live in
 * an audio_cache folder of the app's files dir. Setters create a missing entry through entry(),
 * and every insertion goes through put(), which evicts the oldest entries past capacity and
 * deletes their files. Reads return defaults for unknown keys, and all access to the map happens
 * under the object's lock. load and save turn the entries into a JSON array in a file, checking a
 * DownloadTask for cancellation along the way.
 */
package com.mivorio.dev842139.app993482;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: a map from a track's URI to its CacheItem, holding at most its capacity.
 * Past it the oldest entry is evicted and its file deleted. Saved to and loaded from a file in
 * the app's files dir.
 */
public class AudioCacheMap {
    /** Told when an evicted entry's file is deleted, and whether that worked. */
    public interface EvictionListener {
        void onFileDeleted(String key, String filename, boolean ok);
    }

    /** An empty map that stands for "no cache yet". */
    static final AudioCacheMap sharedEmptyCache = new AudioCacheMap();

    /**
     * Volatile so a listener set from one thread is seen by callbacks on another; each use reads
     * it once into a local, so a concurrent change to null cannot lead to a null call.
     */
    volatile EvictionListener evictionListener;
    volatile CacheSession.StatusListener statusListener;

    private final int capacity;
    /**
     * Insertion-ordered, so iteration starts at the oldest key; putting an existing key again
     * keeps its old position, so updating an entry does not protect it from eviction.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        this(AudioCacheService.cacheSize(), null);
    }

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /** The directory of the cached files. */
    public String getDirectory() {
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A new file path in the cache directory for the URI, keeping its file name. */
    public String createLocalPath(String key) {
        // For key a/b/song.mp3?x=1 the name becomes song.mp3, and the path is the directory, the
        // key's hashCode in hex, an underscore and song.mp3; the hash prefix keeps two URIs ending
        // in the same name apart unless their hashes collide.
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query != -1)
            name = name.substring(0, query);
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** A copy of the entry, or an empty one. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            // The change is computed under the lock, but the listener is called after the lock is
            // released, so a listener that calls back into the map does not run while holding it;
            // setting the same state again notifies no one.
            changed = item.state != state;
            item.state = state;
        }
        CacheSession.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, state);
    }

    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized void setInCache(String key, boolean inCache) {
        entry(key).pinned = inCache;
    }

    /** The full path of the entry's file; "" when it has none. */
    public synchronized String getLocalPath(String key) {
        CacheItem item = items.get(key);
        // Only the bare file name is stored, so the full path is rebuilt from getDirectory on each
        // call; an entry without a file name gives an empty string, not the directory.
        return item != null && item.filePath.length() > 0 ? getDirectory() + "/" + item.filePath : "";
    }

    public synchronized void setLocalPath(String key, String path) {
        // Keeps only the last path component, so a path in another directory is later read back by
        // getLocalPath as if it lay in the cache directory.
        entry(key).filePath = new File(path).getName();
    }

    /** The entry's file name in the cache directory; "" when it has none. */
    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public synchronized void setTotalBytes(String key, int totalBytes) {
        entry(key).totalBytes = totalBytes;
    }

    public void setTotalBytesAndState(String key, int totalBytes, CacheItem.CacheState state) {
        // Two separately locked calls, so another thread may see the new size before the new
        // state; only the state change notifies the listener.
        setTotalBytes(key, totalBytes);
        setState(key, state);
    }

    public synchronized void setPriority(String key, int priority) {
        entry(key).priority = priority;
    }

    /** Takes in the other map's entries; where both hold a key, the other's entry wins. */
    public void merge(AudioCacheMap other) {
        // Entries are copied while holding only the other map's lock, then inserted under this
        // map's lock, so the two locks are never held at once; keys already present keep their
        // position but take the other's entry, and new keys may evict the oldest.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                copies.put(e.getKey(), e.getValue().copy());
        }
        for (Map.Entry<String, CacheItem> e : copies.entrySet())
            put(e.getKey(), e.getValue());
    }

    /** The entry of the key, added when missing. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private synchronized void put(String key, CacheItem item) {
        items.put(key, item);
        // Example with capacity 2 holding a and b: putting c removes a and deletes a's file if it
        // has one. Re-putting an existing key does not grow the map, so nothing is evicted. A
        // capacity of 0 or less empties the map, including the entry just put.
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> evicted = oldest.next();
            oldest.remove();
            String filename = evicted.getValue().filePath;
            if (filename.length() > 0) {
                File file = new File(getDirectory(), filename);
                // A missing file counts as deleted, so ok is false only when an existing file
                // could not be removed; the entry leaves the map either way, and the listener runs
                // while the lock is held.
                boolean ok = !file.exists() || file.delete();
                EvictionListener listener = evictionListener;
                if (listener != null)
                    listener.onFileDeleted(evicted.getKey(), file.getAbsolutePath(), ok);
            }
        }
    }

    /**
     * Reads the entries of the file in the app's files dir; FileNotFoundException when there is
     * none. Stops early once the task is cancelled.
     */
    public void load(Context context, String filename, DownloadTask task) throws IOException {
        StringBuilder text = new StringBuilder();
        // openFileInput throws FileNotFoundException when the file is absent, and it reaches the
        // caller unwrapped; lines are joined without separators, which JSON parsing does not need.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null && !task.isCancelled())
                text.append(line);
        }
        try {
            // After a cancel an empty array stands in for the text, so nothing is parsed or added.
            JSONArray entries = task.isCancelled() ? new JSONArray() : new JSONArray(text.toString());
            for (int i = 0; i < entries.length() && !task.isCancelled(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.pinned = entry.getBoolean("pinned");
                item.filePath = entry.getString("filePath");
                item.totalBytes = entry.getInt("totalBytes");
                item.priority = entry.getInt("priority");
                // Entries go in through put in file order, so a file holding more entries than the
                // capacity keeps only the last ones, and the earlier entries' files are deleted as
                // they are evicted.
                put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A missing key or wrong type raises JSONException, and an unknown state name raises
            // IllegalArgumentException from valueOf; both become an IOException naming the file,
            // and entries added before the bad one stay in the map.
            throw new IOException("bad cache file " + filename, e);
        }
    }

    /** Writes the entries to the file in the app's files dir, unless the task is cancelled first. */
    public void save(Context context, String filename, DownloadTask task) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            // The JSON snapshot is built under the lock so it is consistent, and the file is
            // written after the lock is released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    entries.put(new JSONObject().put("key", e.getKey()).put("state", item.state.name())
                            .put("pinned", item.pinned).put("filePath", item.filePath)
                            .put("totalBytes", item.totalBytes).put("priority", item.priority));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (task.isCancelled())
            return;
        File target = context.getFileStreamPath(filename);
        // Writing goes to a .tmp sibling that is renamed over the target only when complete, so a
        // cancel or failure mid-write leaves the previous file in place.
        File temp = context.getFileStreamPath(filename + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")) {
            writer.write(entries.toString());
        }
        if (task.isCancelled()) {
            temp.delete();
            return;
        }
        if (!temp.renameTo(target))
            throw new FileNotFoundException("cannot replace " + target);
    }
}
