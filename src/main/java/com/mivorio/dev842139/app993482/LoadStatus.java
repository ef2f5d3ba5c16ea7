/*
 * Lists the load, expand and save states of a playlist.
 */
package com.mivorio.dev842139.app993482;

/**
 * Status of a screen's playlist in its PlaylistManager, stored by name() and read back with valueOf.
 */
public enum LoadStatus {
    /**
     * Stored names must match these constants, because valueOf throws on a name that is no longer
     * here.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
