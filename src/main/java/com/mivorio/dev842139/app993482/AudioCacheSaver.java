/*
 * IntentService that writes the cache map AudioCacheService holds under the FILENAME extra to that
 * file, on its worker thread. It reports SAVED, CANCELLED or ERROR as a local broadcast that
 * carries the request's extras. On API 26 and later it runs in the foreground during the save, and
 * onDestroy cancels a save in progress through the shared task field.
 */
package com.mivorio.dev842139.app993482;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under FILENAME to that file, off the main
 * thread, as a foreground service, and broadcasts SAVED, CANCELLED or ERROR with the request's
 * extras.
 */
public class AudioCacheSaver extends IntentService {
    private volatile DownloadTask task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: the channel is AudioCacheService's.
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26 and later, a service started with startForegroundService must call
            // startForeground soon after or the system stops it; this runs before
            // super.onStartCommand queues the intent.
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        DownloadTask running = task;
        if (running != null)
            running.cancel();
        // Removes the foreground notification as the service ends.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null)
            return;
        String filename = request.getStringExtra("com.mivorio.dev842139.app993482.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, kept when no map is registered under the name or when save throws.
        String result = "ERROR";
        if (map != null) {
            task = new DownloadCallback();
            try {
                map.save(this, filename, task);
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            task = null;
        }
        Intent intent = new Intent("com.mivorio.dev842139.app993482.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
