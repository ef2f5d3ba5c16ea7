/*
 * One-method callback through which read TrackTags, or null, reach a screen.
 */
package com.mivorio.dev842139.app993482;

/**
 * Told on the main thread of a track's tags; null when it has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackTags tags);
}
