/*
 * Runs queued requests one after another on the IntentService worker thread: each FROM_URI is
 * fetched into TO_PATH plus ".part" and then renamed to TO_PATH, and every broadcast carries the
 * request's own extras so a receiver can match it to its request. Cancels skip the queue:
 * onStartCommand records the cancel time per URI on the main thread, and the worker compares each
 * request's TIMESTAMP against it before starting and after every read.
 */
package com.mivorio.dev842139.app993482;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. A CANCEL for a URI stops
 * its downloads requested before the cancel.
 */
public class FileDownloader extends IntentService {
    /**
     * EXTRA prefixes every extra key and BROADCAST every broadcast action, e.g. BROADCAST +
     * "PROGRESS".
     */
    static final String EXTRA = "com.mivorio.dev842139.app993482.extra.";
    static final String BROADCAST = "com.mivorio.dev842139.app993482.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.mivorio.dev842139.app993482.FileDownloader.action.CANCEL";

    /** The time of the last CANCEL of each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread for each start, before the intent is queued, so a cancel recorded
     * here is seen by the worker loop while an earlier download is still running; a cancel with no
     * TIMESTAMP counts as now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel reaches a running download at once, not after it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // Queues every intent for the worker, cancels included.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * True when a cancel of the URI was recorded at or after the request's TIMESTAMP. For example,
     * a request at 1000 is stopped by a cancel at 1500, while a new request at 2000 runs. A
     * request with no TIMESTAMP counts as 0, so any recorded cancel of its URI stops it. The map
     * is written on the main thread and read on the worker, hence the ConcurrentHashMap.
     */
    private boolean isCancelled(Intent request, String uri) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0L) <= cancelTime;
    }

    /**
     * Copies the request's extras first and the event's after, so an event key overrides a request
     * key of the same name; the broadcast stays inside this process through LocalBroadcastManager.
     */
    private void broadcast(Intent request, String what, Intent extras) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (extras != null)
            intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancels were already recorded in onStartCommand, so their queued copies do nothing here.
        if (request == null || ACTION_CANCEL.equals(request.getAction()))
            return;
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        if (fromUri == null || toPath == null) {
            broadcast(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", "Nothing to download"));
            return;
        }
        // Checked before any network work, for requests that waited in the queue behind a cancel.
        if (isCancelled(request, fromUri)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE, an existing target counts as already downloaded and no request is
        // made.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcast(request, "DOWNLOADED", null);
            return;
        }
        // Data goes to a side file, and TO_PATH changes only through the rename at the end.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status but 200, e.g. 204 or 206, goes to the catch below and becomes ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // Keeps the bare media type, lowercased: "Audio/MPEG; charset=x" gives "audio/mpeg",
            // and a missing Content-Type gives "".
            String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Compared exactly, so the refused list must hold lowercased types without parameters.
            if (refused != null && refused.contains(mime))
                throw new IOException("Unacceptable content type " + mime);
            // Holds -1 when the server sends no length; it is passed on unchanged in every
            // PROGRESS.
            long total = connection.getContentLength();
            broadcast(request, "DOWNLOADING", null);
            File dir = target.getParentFile();
            // Creates missing parent folders; if that fails, FileOutputStream throws and the catch
            // reports ERROR.
            if (dir != null)
                dir.mkdirs();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so a cancel takes effect within
                    // one read and the chunk just read is dropped.
                    if (isCancelled(request, fromUri))
                        break;
                    out.write(buffer, 0, n);
                    done += n;
                    // Sends one PROGRESS per read, carrying the running total: e.g. a 40000-byte
                    // body read in full 16384-byte chunks gives 16384, 32768, 40000.
                    broadcast(request, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // Checked again because the loop also ends at end of stream, so a cancel after the
            // last read still discards the file.
            if (isCancelled(request, fromUri)) {
                temp.delete();
                broadcast(request, "CANCELLED", null);
            } else if (temp.renameTo(target)) {
                broadcast(request, "DOWNLOADED", null);
            } else {
                // A failed rename becomes an ERROR, and the catch deletes the side file.
                throw new IOException("Cannot write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            // Removes the side file on every failure; ERROR_MESSAGE is null when the exception
            // carries no message.
            temp.delete();
            broadcast(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
