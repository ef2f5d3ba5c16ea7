/*
 * Keeps an in-memory audio cache map for the selected cache file, starts background services that
 * download tracks and load or save cache files, and turns their local broadcasts into cache state
 * changes and its own AudioCache broadcasts. download() marks an item QUEUED, gives it a local
 * path, enters the foreground, starts FileDownloader and records the key as pending.
 * FileDownloaderReceiver and AudioCacheUpdaterReceiver then update item states and lower
 * activeDownloads; at zero they save any unsaved changes and leave the foreground. switchCache
 * saves the current map and selectFile adopts a map from the static cacheMaps registry, or creates
 * one and asks AudioCacheLoader to fill it. The saver and loader receivers match results against
 * savingFilename and loadingFilename, and lastChangeTime against lastSaveTime decides whether a
 * save is due.
 */
package com.mivorio.dev842139.app993482;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each CacheSession method delegates to the map in the cache field; once onDestroy has set that
 * field to null, the delegates do nothing or return "", false or CacheItem.empty() instead.
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * Name of the cache file the current map belongs to; "" until switchCache or a LOAD_CACHE
     * fallback selects one. download() sends it with every request, so downloader broadcasts that
     * echo it back count as foreground, and saveIfChanged and saveCurrent save under it.
     */
    private String currentFilename = "";
    /**
     * Holds a load to start after the pending save finishes; the saver receiver passes it to
     * loadFile after SAVED, CANCELLED or ERROR and then resets it to "".
     */
    private String queuedFilename = "";
    /**
     * Keys whose download this service started in download() or saw begin through a DOWNLOADING
     * broadcast. The field is null whenever the set would be empty, because every removal below
     * resets it to null after the last key leaves, and addPending recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads holding the foreground notification. It rises in
     * showForegroundNotification, falls on each terminal broadcast for a foreground or pending
     * key, and is clamped at zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so PROGRESS updates only swap the text
     * and progress of one notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    // -- Cache persistence state -------------------------------------------------------------

    @Nullable
    private String savingFilename;

    /**
     * loadingFilename names the file a plain load is running for, and savingFilename above it the
     * file being saved; both are null before onCreate and "" when idle. loadFile and startSaving
     * will not restart the same name while it is set, and the saver receiver plus the loader's
     * CANCELLED, FILE_NOT_FOUND and ERROR handling act only on results for the matching name.
     */
    @Nullable
    private String loadingFilename;

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates: the
     * field initializer, onCreate and selectFile.
     */
    static int cacheSize() {
        return 1024;
    }

    /**
     * lastChangeTime moves on every status change and every applied load; lastSaveTime moves only
     * when the saver reports SAVED for savingFilename. With a change at 1000 and a save at 900,
     * hasUnsavedChanges is true; a SAVED at 1200 makes it false again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    // -- Receivers -------------------------------------------------------------------------

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered with localBroadcastManager in onCreate, guarded by a
     * null check so it is registered once, and unregistered and set to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // -- Cache data  -------------------------------------------------------------------------

    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Reports each file a map deletes on its own: a DELETED broadcast with the key and path on
     * success, otherwise a keyed ERROR with a formatted message. Every map this service adopts is
     * pointed at this listener, so a map switched in from cacheMaps reports to the running
     * instance.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        public final void onFileDeleted(String key, String filename, boolean ok) {
            if (ok)
                broadcastDeleted(key, filename);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
        }
    };

    /**
     * Exists before onCreate runs; onCreate keeps it, unless it is null or the shared empty map,
     * and only then attaches broadcastListener.
     */
    private AudioCacheMap cache = new AudioCacheMap(cacheSize(), evictionListener);

    /**
     * Registry of maps by cache file name, static and so shared by every instance of the service.
     * A null or empty key is ignored; a null map removes the entry, so putCacheMap("a", null)
     * drops "a". The ConcurrentHashMap is created on the first call that has a key.
     */
    public static void putCacheMap(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(key, cache);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    /** The cached file of a track in any registered cache; null when none holds it. */
    @Nullable
    static String getCachedPath(String uri) {
        // Searches every registered map, not only the current one, and returns the first hit; the
        // iteration order of a ConcurrentHashMap is not defined, so when two maps hold the same
        // track the path returned is not fixed.
        if (cacheMaps != null && uri != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                // A map that does not hold the track yields "", which the length check skips; the
                // exists check also skips entries whose file has been removed from disk.
                String path = map.isInCache(uri) ? map.getLocalPath(uri) : "";
                if (path.length() > 0 && new File(path).exists())
                    return path;
            }
        }
        return null;
    }

    /**
     * Returns null for a null or empty key, or before any map has been registered.
     */
    @Nullable
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap result = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(key);
        }
        return result;
    }

    /**
     * Optional extra listener; broadcastListener forwards each status change to it after sending
     * the STATUS_CHANGE broadcast.
     */
    @Nullable
    private CacheSession.StatusListener statusListener;

    // Listener for changes propagated from cache
    private CacheSession.StatusListener broadcastListener = new CacheSession.StatusListener() {
        // Every state change counts as an unsaved change: lastChangeTime moves, so the next
        // saveIfChanged, for example when the last download ends or in onDestroy, writes the map.
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            final long now = System.currentTimeMillis();
            lastChangeTime = now;
            broadcastStatusChange(key, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    // -- Notifications ---------------------------------------------------------------------

    private NotificationCompat.Builder getNotificationBuilder() {
        // Created on first use with channel id "audio_cache", the channel onCreate registers on
        // API 26 and later. Ongoing and alert-once, so the repeated notify calls from PROGRESS
        // broadcasts update it without alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Raises the counter before entering the foreground; PROGRESS updates post to the same
     * notification id, so they replace this notification's text and progress.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // -- Pending Downloads Housekeeping -------------------------------------------------------

    private void addPending(String key) {
        // Recreated on demand because every completion path sets the field to null once the set
        // empties. An ArraySet keeps one entry per key, so a key added by download() and again by
        // its DOWNLOADING broadcast is stored once.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Handles the five FileDownloader broadcasts. A broadcast is acted on when it names the
     * current cache file (isForeground) or the current map already has the item; DOWNLOADED has an
     * extra path for other cache files. The actions are tested in separate ifs, but an intent
     * carries one action, so one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.AUDIO_CACHE_FILENAME");
            // False when the cache was switched after the download started, since download()
            // recorded the name that was current then; such broadcasts still apply if the new map
            // has the item.
            final boolean isForeground = filename != null && filename.equals(currentFilename);
            if ("com.mivorio.dev842139.app993482.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.FROM_URI");
                // Marks the item DOWNLOADING and pending, which also covers downloads started
                // outside download() for an item in this map, so their end takes the pending
                // bookkeeping below.
                if (fromUri != null && fromUri.length() > 0 && (isForeground || cache.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // DOWNLOADED first updates the current map when it applies, then, for a file other
            // than the current one, hands the result to AudioCacheUpdater.
            if ("com.mivorio.dev842139.app993482.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The item becomes in-cache and DOWNLOADED before any autoplay intent fires,
                    // so the receiver of that intent can already find the file.
                    if (isForeground || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.TO_PATH");
                        cache.setInCache(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent fires only when AUTOPLAY is true and the
                        // intent is present; a cancelled one is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY", false)) {
                            final PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Too late, sorry
                                }
                            }
                        }
                        // Read before the pending entry is removed below, because isPending would
                        // return false afterwards.
                        final boolean updateNotice = isForeground || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Sent after the pending entry is gone, so a listener that calls
                        // download() again for this key is not answered with the early "already
                        // pending" return.
                        broadcastDownloaded(fromUri, toPath);
                        if (updateNotice) {
                            // activeDownloads rises once per download that download() starts.
                            // Each terminal broadcast for a tracked download lowers it. The
                            // clamp to zero keeps a surplus decrement from leaving it negative.
                            // Reaching zero saves unsaved changes and drops the foreground
                            // notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // *** Launch updater service if not foreground
                    if (!isForeground) {
                        // Runs whenever the broadcast's cache file differs from the current one,
                        // even if the current map also had the item. The updater gets the file
                        // name, key and path and receives a copy of all the downloader's extras,
                        // including AUTOPLAY; its outcome comes back through
                        // AudioCacheUpdaterReceiver. Nothing is started when any of the three
                        // strings is empty.
                        final String toPath = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                            Intent update = new Intent("com.mivorio.dev842139.app993482.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                update.putExtras(intent.getExtras());
                            // These are put after putExtras, so they overwrite any extras of the
                            // same name copied from the downloader's intent.
                            update.putExtra("com.mivorio.dev842139.app993482.extra.AUDIO_CACHE_FILENAME", filename);
                            update.putExtra("com.mivorio.dev842139.app993482.extra.KEY", fromUri);
                            update.putExtra("com.mivorio.dev842139.app993482.extra.PATH", toPath);

                            // ContextCompat calls startForegroundService on API 26 and later and
                            // startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }
            // PROGRESS changes no cache state; it only refreshes the notification text and bar.
            if ("com.mivorio.dev842139.app993482.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForeground || cache.hasItem(fromUri))) {
                    final long current = intent.getLongExtra("com.mivorio.dev842139.app993482.extra.PROGRESS_BYTES", 0L);
                    final long total = intent.getLongExtra("com.mivorio.dev842139.app993482.extra.TOTAL_BYTES", 0L);
                    final String filePath = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.TO_PATH");
                    // The display name is the last path segment: "/music/cache/track.mp3" gives
                    // "track.mp3", "dir\\b.mp3" gives "b.mp3", a path with no separator is kept
                    // whole, and a missing path gives "".
                    String displayName = "";
                    if (filePath != null) {
                        displayName = filePath;
                        int pos = displayName.lastIndexOf('/');
                        if (pos < 0)
                            pos = displayName.lastIndexOf('\\');
                        if (pos >= 0)
                            displayName = displayName.substring(pos + 1);
                    }

                    // Update the notification
                    final Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) total, (int)current, false)
                            .build();
                    // Same id as startForeground, so this replaces the foreground notification's
                    // content instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // CANCELLED sets the state and, for foreground or pending keys, releases the pending
            // entry and one count; it sends no AudioCache broadcast of its own.
            if ("com.mivorio.dev842139.app993482.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForeground || cache.hasItem(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isForeground || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // ERROR sets the state and forwards the downloader's message through the
            // single-argument broadcastErrorMessage, which places it in the FILE extra; without a
            // message it sends the bare error broadcast.
            if ("com.mivorio.dev842139.app993482.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForeground || cache.hasItem(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    } else {
                        broadcastError();
                    }
                    // Same bookkeeping as CANCELLED: drop the pending key, lower the count, and at
                    // zero save and leave the foreground.
                    if (isForeground || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Completes downloads that were handed to AudioCacheUpdater because they belonged to another
     * cache file. Only keys still in pendingDownloads change activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app993482.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String filePath = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.PATH");
                    // Fires the autoplay intent carried through the updater, because the copied
                    // downloader extras include AUTOPLAY and AUTOPLAY_INTENT.
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY", false)) {
                        final PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Too late, sorry
                            }
                        }
                    }

                    // Both branches send DOWNLOADED; only a pending key also releases its entry
                    // and a foreground count, and the last one saves and leaves the foreground.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            }
            else if ("com.mivorio.dev842139.app993482.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater send no AudioCache broadcast; they only
                // release a pending key and its count, and keys not pending are ignored.
                final String key = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev842139.app993482.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Handled the same way as CANCELLED above.
                final String key = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Null-safe because pendingDownloads is null whenever no key is pending; a null key gives
     * false.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Acts only on results for savingFilename, so a result for an earlier save whose name has
     * since been replaced is ignored. Every outcome resets savingFilename, allowing a new save
     * under that name, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app993482.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on SAVED; after CANCELLED or ERROR hasUnsavedChanges
                    // stays true, so the next saveIfChanged tries again.
                    final long now = System.currentTimeMillis();
                    lastSaveTime = now;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // The queued load starts only once the save has an outcome. loadFile already
                    // clears queuedFilename when it starts that name; the assignment after it
                    // clears it in the other cases too.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev842139.app993482.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.mivorio.dev842139.app993482.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of loads: plain loads started by loadFile, and merge loads from
     * mergeCache, which carry MERGE_AND_DELETE. Merge loads never touch loadingFilename, and their
     * errors are only recorded as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app993482.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Takes the map registered under the loaded file's name in cacheMaps; if none
                    // is registered, or the file is the current one, nothing changes and no LOADED
                    // broadcast is sent.
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app993482.extra.MERGE_AND_DELETE", false)) {
                        boolean wasLoaded = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap savedCacheMap = getCacheMap(filename);
                            if (savedCacheMap != null) {
                                // Re-pointing both listeners makes the adopted map report
                                // evictions and status changes to this instance.
                                savedCacheMap.evictionListener = evictionListener;
                                savedCacheMap.statusListener = broadcastListener;
                                // Merge the current cache into the loaded one
                                if (savedCacheMap != cache && cache != null) {
                                    // The current map's items are merged into the loaded map,
                                    // which then becomes current and is registered under
                                    // currentFilename, replacing the old map for that name.
                                    savedCacheMap.merge(cache);
                                }
                                cache = savedCacheMap;
                                // Save for later use
                                putCacheMap(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the copy there is deleted in the background and
                                // the result is ignored.
                                File deleteFile = getFileStreamPath(filename);
                                final String deletePath = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    // We just opened cache, delete copy
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean ok) {

                                        }
                                    }).execute(deletePath);
                                }
                                // The not-found flag plus the removal from cacheMaps keep a later
                                // mergeCache from loading this file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                wasLoaded = true;
                            }
                        }
                        // Only a completed merge counts as a change, so the merged map is saved by
                        // the next saveIfChanged.
                        if (wasLoaded) {
                            final long now = System.currentTimeMillis();
                            lastChangeTime = now;
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain result is applied only while its file is still current.
                        // selectFile(filename, true) adopts a map registered under that name and
                        // merges the current map into it; if none is registered, its own loadFile
                        // call does nothing, because loadingFilename still equals filename until
                        // the line after the broadcast.
                        if (filename.equals(currentFilename)) {
                            selectFile(filename, true);
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";
                            final long now = System.currentTimeMillis();
                            lastChangeTime = now;
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            // Only the load in flight can be cancelled; its name is cleared so loadFile may start
            // it again.
            if ("com.mivorio.dev842139.app993482.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge load the file is flagged so mergeCache skips it from then on; for the
            // plain load in flight an error is broadcast and loadingFilename is cleared.
            if ("com.mivorio.dev842139.app993482.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev842139.app993482.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            // Merge loads end silently on error; only the plain load in flight reports an error
            // and clears loadingFilename.
            if ("com.mivorio.dev842139.app993482.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev842139.app993482.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // -- Save/Load by cache ID  ------------------------------------------------------------

    private boolean hasUnsavedChanges() {
        // Strictly greater: equal times count as saved, and the starting values of zero give
        // false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Reads the flag "notfound_" plus the file name from the private preferences file
     * "AudioCacheService"; a null or empty name gives false.
     */
    private static boolean isNotFound(Context context, @Nullable String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences cacheInfo = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (cacheInfo != null)
                result = cacheInfo.getBoolean("notfound_" + filename, false);
        }
        return result;
    }

    /**
     * Only ever writes true, so a flagged file stays flagged. apply() writes to disk in the
     * background, but the in-memory preferences change at once, so isNotFound sees the flag
     * immediately.
     */
    private static void markNotFound(Context context, @Nullable String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences cacheInfo = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (cacheInfo != null) {
                SharedPreferences.Editor editor = cacheInfo.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename; startSaving ignores an empty name, so nothing
     * is saved before a cache file is selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            final long now = System.currentTimeMillis();
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Registers the map before saving, so that selectFile finds it again through getCacheMap when
     * the cache is switched back.
     */
    private void saveCurrent() {
        putCacheMap(currentFilename, cache);
        saveFile(currentFilename);
    }

    /**
     * Always saves the current map, whatever the name: a SAVE_CACHE for "b" while "a" is current
     * also registers the current map under "b" in startSaving.
     */
    private void saveFile(String filename) {
        startSaving(filename, cache);
    }

    /**
     * When the file already has a registered map, that map is adopted, and with merge true the
     * current map's items are merged into it. Otherwise a fresh map is registered under the name
     * and filled later by a load, whose LOADED result selectFile handles again. A null name finds
     * no map and loadFile ignores it.
     */
    private void selectFile(@Nullable String filename, boolean merge) {
        AudioCacheMap foundCache = getCacheMap(filename);
        if (foundCache == null) {
            cache = new AudioCacheMap(cacheSize(), evictionListener);
            cache.statusListener = broadcastListener;
            // Save single map for later use
            putCacheMap(filename, cache);
            // The fresh map starts empty; the file's items arrive only when AudioCacheLoader
            // reports LOADED for this name.
            loadFile(filename);
        } else {
            foundCache.evictionListener = evictionListener;
            foundCache.statusListener = broadcastListener;
            if (merge && cache != null && foundCache != cache) {
                // Merge the current cache into the found one
                foundCache.merge(cache);
            }
            cache = foundCache;
        }
        // Set last, after the map swap, so downloads started from now on carry the new name.
        currentFilename = filename;
    }

    // -- Service implementation --------------------------------------------------------------

    @Override
    public void onCreate() {
        // Must run first: the broadcast manager, channel, initial map and receivers below all need
        // the created service.
        super.onCreate();

        // Assigned before any receiver is registered or any broadcast helper runs, since all of
        // them use it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up notification channel
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel is quiet: low importance,
        // hidden on the lock screen, and no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Set up initial cache
        if (cache == null || cache == AudioCacheMap.sharedEmptyCache) {
            // Only a null field or the shared empty map is replaced; any other map, such as the
            // one from the field initializer, is kept.
            cache = new AudioCacheMap(cacheSize(), evictionListener);
        }
        // Status changes are broadcast only after this assignment, because the field initializer
        // does not set statusListener.
        cache.statusListener = broadcastListener;

        // Register status change receiver for downloads
        if (downloaderReceiver == null) {
            // Covers all five downloader actions that FileDownloaderReceiver tests.
            final IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev842139.app993482.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev842139.app993482.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev842139.app993482.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev842139.app993482.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev842139.app993482.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // -- Save receivers -------------------------------------------------------------------------

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.mivorio.dev842139.app993482.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev842139.app993482.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev842139.app993482.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Saving starts idle, so the first startSaving call is not blocked by a stale
                // name.
                savingFilename = "";
            }
        }

        // -- Load receivers -------------------------------------------------------------------------

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev842139.app993482.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev842139.app993482.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev842139.app993482.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev842139.app993482.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        // -- Update receivers -------------------------------------------------------------------------

        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev842139.app993482.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev842139.app993482.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev842139.app993482.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so no broadcast can reach the service
        // while it shuts down. Clearing savingFilename lets saveIfChanged start a save even if one
        // for the same name is still running, and the save uses the map before it is detached and
        // set to null.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // *** Save any unsaved changes to current cache
        saveIfChanged();
        if (cache != null) {
            // Detaches the map, which may stay registered in the static cacheMaps, from this
            // service's listeners; afterwards every CacheSession call on this instance does
            // nothing.
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action; START_NOT_STICKY means the system does not restart
        // the service with a null intent after killing it.
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev842139.app993482.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev842139.app993482.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current file is saved. With ONLY_IF_CHANGED true, the
            // save runs only when lastChangeTime is newer than lastSaveTime; without the extra it
            // always runs.
            String filename = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }
            if (!intent.getBooleanExtra("com.mivorio.dev842139.app993482.extra.ONLY_IF_CHANGED", false) ||
                hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev842139.app993482.AudioCache.action.LOAD_CACHE")) {
            // Falls back to the current file like SAVE_CACHE; the LOADED result is applied only if
            // that file is still current when it arrives.
            String filename = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev842139.app993482.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev842139.app993482.AudioCache.action.DOWNLOAD")) {
            // Missing OVERWRITE and AUTOPLAY extras default to false, and a missing
            // AUTOPLAY_INTENT passes null.
            download(
                intent.getStringExtra("com.mivorio.dev842139.app993482.extra.FROM_URI"),
                intent.getBooleanExtra("com.mivorio.dev842139.app993482.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY", false),
                (PendingIntent) intent.getParcelableExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev842139.app993482.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev842139.app993482.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Ignores empty names and a name already loading; loadingFilename is set before the service
     * starts, so a second request made before the result is dropped.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // *** Load from storage in the background
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev842139.app993482.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Ignores an empty name, a null map, and a name already being saved. A different name replaces
     * savingFilename, so the result of the earlier save is then ignored by the saver receiver. The
     * map is registered under the name before the saver starts, and the intent carries only that
     * name.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            // *** Save to storage in the background
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            intent.putExtra("com.mivorio.dev842139.app993482.extra.FILENAME", filename);
            // Set before the service starts, so a second request for the same name made in the
            // meantime is dropped.
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // -- Implementation of CacheSession for cache session calls -------------------------------

    @Override
    public final void setState(String key, CacheItem.CacheState state) {
        if (cache != null)
            cache.setState(key, state);
    }

    @Override
    public final void setInCache(String key, boolean isInCache) {
        if (cache != null)
            cache.setInCache(key, isInCache);
    }

    /**
     * Returns true when the key is already pending, when a cached copy exists and overwrite is
     * false, or when a download was started. It returns false for a null or empty URI, after
     * onDestroy, and when NetworkUtils reports no connection, without changing state.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent onAvailable) {
        boolean result = false;

        // *** Don't process pending downloads
        if (isPending(fromUri)) {
            // Already in progress
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            boolean goAhead = true;
            if (!overwrite && cache.isInCache(fromUri)) {
                String toPath = cache.getLocalPath(fromUri);
                // An item marked in cache whose file is gone from disk falls through to a new
                // download.
                if (new File(toPath).exists()) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    goAhead = false;
                    result = true;
                }
            }
            // The connection check comes after the cache check, so a cached track is reported even
            // while offline.
            if (goAhead && NetworkUtils.isConnected()) {
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory each time; its return value is not needed because an
                // existing directory is fine.
                new File(cache.getDirectory()).mkdirs();
                // The new path is stored in the map and read back for TO_PATH, so the map and the
                // downloader agree on the target file.
                String toPath = cache.createLocalPath(fromUri);
                cache.setLocalPath(fromUri, toPath);

                // Start background service for download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app993482.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev842139.app993482.extra.TO_PATH", cache.getLocalPath(fromUri));
                intent.putExtra("com.mivorio.dev842139.app993482.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY", autoplay);
                // Echoed back in each broadcast; FileDownloaderReceiver compares it with
                // currentFilename to decide whether the download is foreground.
                intent.putExtra("com.mivorio.dev842139.app993482.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev842139.app993482.extra.TIMESTAMP", System.currentTimeMillis());
                if (onAvailable != null) {
                    intent.putExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY_INTENT", onAvailable);
                }
                // The overwrite parameter only decides whether the cached-file shortcut above is
                // taken; the downloader itself always receives false.
                intent.putExtra("com.mivorio.dev842139.app993482.extra.OVERWRITE", false);

                // HTML responses are listed as unacceptable for this audio download.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev842139.app993482.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // *** A download starts, so put into foreground mode
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The foreground notification and its count come before the download starts, so
                // every started download raises activeDownloads exactly once; the key is then
                // marked pending.
                startService(intent);
                addPending(fromUri);
                result = true;
            }
        }
        return result;
    }

    /**
     * Skips an empty name, a file flagged as not found, and the current file; otherwise asks the
     * loader for a load marked MERGE_AND_DELETE, which the loader receiver merges into the current
     * map.
     */
    @Override
    public final void mergeCache(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            // *** Load from storage, merge into the current cache and delete the file
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev842139.app993482.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev842139.app993482.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * The same name does nothing. With no file selected yet, selectFile merges the items collected
     * so far into the chosen file's map. Otherwise the current map is saved and registered first,
     * and the new file's map replaces it without a merge. After onDestroy only selectFile runs.
     */
    @Override
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            // *** Switch the audio cache
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectFile(filename, true);
                    return;
                }
                saveCurrent();
            }
            selectFile(filename, false);
        }
    }

    /**
     * Uses no overwrite, no autoplay and no callback intent.
     */
    @Override
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends a cancel only for QUEUED or DOWNLOADING items; the state changes when the downloader's
     * CANCELLED broadcast arrives.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent cancel = new Intent("com.mivorio.dev842139.app993482.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.mivorio.dev842139.app993482.extra.FROM_URI", fromUri);
                cancel.putExtra("com.mivorio.dev842139.app993482.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.mivorio.dev842139.app993482.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancel);
            }
        }
    }

    /**
     * Returns true for any item marked in cache, even when its path is empty or the background
     * delete later fails. A missing file updates the map silently; an existing one is deleted in
     * the background, and only then is the item updated with a DELETED broadcast, or an error is
     * reported.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        boolean result = false;
        if (cache != null && fromUri != null && fromUri.length() > 0 && cache.isInCache(fromUri)) {
            final String localPath = cache.getLocalPath(fromUri);
            if (localPath != null && localPath.length() > 0) {
                if (new File(localPath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean ok) {
                            if (ok) {
                                cache.setInCache(fromUri, false);
                                cache.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, localPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localPath));
                            }
                        }
                    }).execute(localPath);
                } else {
                    cache.setInCache(fromUri, false);
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Falls back to CacheItem.empty() after onDestroy, so callers never receive null from here.
     */
    @Override
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        return cache != null ? cache.hasItem(key) : false;
    }

    @Override
    public final boolean isInCache(String key) {
        return cache != null ? cache.isInCache(key) : false;
    }

    @Override
    public final String getLocalPath(String key) {
        return cache != null ? cache.getLocalPath(key) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    @Override
    public final void setTotalBytesAndState(String key, int totalBytes, CacheItem.CacheState state) {
        if (cache != null)
            cache.setTotalBytesAndState(key, totalBytes, state);
    }

    @Override
    public final void setTotalBytes(String key, int totalBytes) {
        if (cache != null)
            cache.setTotalBytes(key, totalBytes);
    }

    /** The full path of a file in the cache directory. */
    public final String getCacheFile(String fileName) {
        return getCacheDirectory() + "/" + fileName;
    }

    public final void setPriority(String key, int priority) {
        if (cache != null)
            cache.setPriority(key, priority);
    }

    /**
     * Each bind returns a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Assigned in onCreate; every receiver registration and broadcast helper below goes through
     * it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Sent only when the saver confirms the save of savingFilename.
     */
    void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993482.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993482.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993482.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with no detail: the FILE extra is empty and no ERROR_MESSAGE is set.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993482.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that a foreground or known item has begun downloading.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993482.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app993482.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from both the downloader receiver and the updater receiver, so listeners hear
     * DOWNLOADED for a key whether it belonged to the current cache file or another one.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993482.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app993482.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of a download when the file is already cached and overwrite is false.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993482.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app993482.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // The message travels in the FILE extra
    void broadcastErrorMessage(String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993482.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcasts come in three shapes: no detail, a message in FILE, or, here, the key in
     * FILE with the message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993482.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev842139.app993482.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name and the key in the FILE extra; called for every change
     * the map reports through broadcastListener.
     */
    void broadcastStatusChange(String key, CacheItem.CacheState state) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993482.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev842139.app993482.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the eviction listener and by deleteCachedFile after a successful delete.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app993482.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev842139.app993482.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }


}
