/*
 * Holds one cancel flag which, once set, stays set.
 */
package com.mivorio.dev842139.app993482;

/**
 * The DownloadTask that a service hands to a load or save of the cache map.
 */
public class DownloadCallback implements DownloadTask {
    /**
     * Volatile, so a cancel() on one thread is seen by isCancelled() on another.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
