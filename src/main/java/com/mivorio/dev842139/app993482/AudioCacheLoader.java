/*
 * IntentService that reads a saved cache map from the file named in the FILENAME extra on its
 * worker thread. Unless the load is cancelled, it registers the map with AudioCacheService. It
 * reports the outcome as a local broadcast whose action ends in the result word. onDestroy cancels
 * a load still in progress through the shared task field.
 */
package com.mivorio.dev842139.app993482;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map of FILENAME off the main thread, hands it over through
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy runs on the main thread, while onHandleIntent sets and clears the
     * field on the worker thread.
     */
    private volatile DownloadTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        DownloadTask running = task;
        if (running != null)
            running.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null)
            return;
        String filename = request.getStringExtra("com.mivorio.dev842139.app993482.extra.FILENAME");
        String result;
        task = new DownloadCallback();
        try {
            // No eviction listener is given, so entries evicted while loading past cacheSize go
            // unreported.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
            map.load(this, filename, task);
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught first to be told apart
            // from a read or parse failure.
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        task = null;
        Intent intent = new Intent("com.mivorio.dev842139.app993482.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, FILENAME among them, are copied so a receiver can tell which load
        // finished.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
