/*
 * Fetches the first url given in doInBackground and parses the tags from the response stream with
 * TrackTags.read. The listener then receives the result in onPostExecute. A response other than
 * 200, an I/O error or a runtime error all produce null, and the listener receives that null as
 * well.
 */
package com.mivorio.dev842139.app993482;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote track from the start of its file.
 */
public class StreamInfoTask extends CacheLoader<String, TrackTags> {
    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            try (InputStream in = connection.getInputStream()) {
                return TrackTags.read(in);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // Disconnects whether or not the tags were read.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        listener.onTrackInfo(tags);
    }
}
