/*
 * Declares what a bound screen can do with the cache: change an entry's state, size or in-cache
 * flag, start, cancel or delete downloads, replace or merge the whole cache from a named file, and
 * read entries, names and paths; StatusListener receives each state change.
 */
package com.mivorio.dev842139.app993482;

import android.app.PendingIntent;

/**
 * What a screen bound to the download cache can ask of it.
 */
public interface CacheSession {
    /** Told of every state change of a cache entry. */
    interface StatusListener {
        /**
         * Receives the changed entry's key and its new state.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setState(String key, CacheItem.CacheState state);

    void setInCache(String key, boolean isInCache);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent onAvailable);

    boolean download(String fromUri);

    void mergeCache(String filename);

    void switchCache(String filename);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isInCache(String key);

    String getLocalPath(String key);

    String getCacheDirectory();

    String getFileName(String key);

    void setTotalBytesAndState(String key, int totalBytes, CacheItem.CacheState state);

    void setTotalBytes(String key, int totalBytes);
}
