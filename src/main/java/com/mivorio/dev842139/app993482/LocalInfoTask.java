/*
 * Opens the first asset descriptor's stream off the main thread, reads its tags, and delivers them
 * to the listener on the main thread.
 */
package com.mivorio.dev842139.app993482;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset track.
 */
public class LocalInfoTask extends CacheLoader<AssetFileDescriptor, TrackTags> {
    private final TrackInfoListener listener;

    public LocalInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... files) {
        // Closes the stream when reading ends; an IOException gives null, which the listener
        // receives as is.
        try (InputStream in = files[0].createInputStream()) {
            return TrackTags.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        listener.onTrackInfo(tags);
    }
}
