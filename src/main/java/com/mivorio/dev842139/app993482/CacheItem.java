/*
 * Holds one mutable cache entry: its state, pinned flag, file name, size and priority; copy()
 * gives a detached snapshot of all five.
 */
package com.mivorio.dev842139.app993482;

/**
 * One entry of the download cache: the state of a track's download and its file.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The file is in the cache and kept there. */
    public boolean pinned;
    /** The file's name relative to the cache directory; "" when it has none. */
    public String filePath = "";
    public int totalBytes;
    public int priority;

    /** A neutral entry, for a key that the cache does not hold. */
    public static CacheItem empty() {
        // Returns a new object each call, so a caller may change it without affecting any other
        // caller.
        return new CacheItem();
    }

    /**
     * Copies field by field; every field is a primitive, an enum or an immutable String, so later
     * changes to either object never reach the other.
     */
    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.state = state;
        copy.pinned = pinned;
        copy.filePath = filePath;
        copy.totalBytes = totalBytes;
        copy.priority = priority;
        return copy;
    }
}
