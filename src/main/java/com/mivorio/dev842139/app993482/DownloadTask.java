/*
 * One thread calls cancel(); the working thread polls isCancelled().
 */
package com.mivorio.dev842139.app993482;

/**
 * A token that cancels a load or save of the cache map from another thread.
 */
public interface DownloadTask {
    void cancel();

    boolean isCancelled();
}
