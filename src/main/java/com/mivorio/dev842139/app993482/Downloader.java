/*
 * Runs as an AsyncTask: doInBackground fetches and parses the status page off the main thread,
 * storing the URL and an error code in fields, and onPostExecute reads those fields on the main
 * thread to report to the ErrorCallback. Each instance runs once, for the first URL given.
 */
package com.mivorio.dev842139.app993482;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the server status of a live stream from its SHOUTcast status page, /7.html on the
 * stream's server.
 */
public class Downloader extends CacheLoader<String, LoadResult> {
    /** Told of the result (null on failure) and, before it, of a failure. */
    public interface ErrorCallback {
        void onResult(LoadResult result);

        /** The URL that gave no status, and why: -1 no status line, -2 no connection, -3 an HTTP error. */
        void onError(String url, int code);
    }

    static final int NO_STATUS_LINE = -1;
    static final int NO_CONNECTION = -2;
    static final int HTTP_ERROR = -3;
    /**
     * Reading stops once 8192 bytes are held; the last read can add up to 1023 bytes beyond that.
     */
    private static final int MAX_PAGE_BYTES = 8192;

    private final ErrorCallback callback;
    private String url;
    private int errorCode;

    public Downloader(ErrorCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server sends the status page, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A reply other than 200 gives HTTP_ERROR without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = HTTP_ERROR;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int n;
                while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1)
                    page.write(buffer, 0, n);
            }
            // ISO-8859-1 maps each byte to one character, so any bytes decode without error.
            LoadResult result = LoadResult.parse(page.toString("ISO-8859-1"));
            if (result == null)
                errorCode = NO_STATUS_LINE;
            return result;
        } catch (IOException | RuntimeException e) {
            // A malformed URL, a refused connection, or a URL that is not HTTP (the cast fails)
            // all end here.
            errorCode = NO_CONNECTION;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // Every null path in doInBackground sets errorCode, so onError never receives 0; a
        // cancelled task reaches neither call.
        if (result == null)
            callback.onError(url, errorCode);
        callback.onResult(result);
    }
}
