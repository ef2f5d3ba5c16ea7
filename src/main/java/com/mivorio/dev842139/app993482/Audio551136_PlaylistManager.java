/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a playlist file
 * through Playlist.PlaylistLoader, an expand intent rebuilds the current playlist from
 * string-array resources through Playlist.PlaylistExpander, and a save intent writes the current
 * playlist to a file. Results are kept in the static currentPlaylist, so they outlive the service
 * while the process lives, and are announced with LocalBroadcastManager intents. Each load, expand
 * and save records a LoadStatus in a field and in SharedPreferences, which the static isBusy,
 * isExpanding and isSaving helpers read from any context. A cancel intent is acted on in
 * onStartCommand, on the main thread, by setting volatile flags that the worker checks after
 * loading or expanding.
 */
package com.mivorio.dev842139.app993482;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  The playlist manager is designed to load the playlist in background (in a service)
 *  and store it in a static local member, for it to be accessible.
 *
 *  As long as the application process is alive, the previously
 *  loaded (or expanded) playlist is available.
 */
public class Audio551136_PlaylistManager extends IntentService {
    /**
     * Intent actions this service accepts; the cancel action is acted on in onStartCommand, and
     * the other three in onHandleIntent.
     */
    private static final String ACTION_LOAD_ALBUM_LIST = "com.mivorio.dev842139.app993482.Audio551136.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_ALBUM_LIST = "com.mivorio.dev842139.app993482.Audio551136.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_ALBUM_LIST = "com.mivorio.dev842139.app993482.Audio551136.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app993482.Audio551136.PlaylistManager.action.CANCEL";
    /**
     * Actions of the local broadcasts sent back to receivers; every one is sent with
     * CATEGORY_DEFAULT.
     */
    private static final String ACTION_ALBUM_LIST_LOADED_BROADCAST = "com.mivorio.dev842139.app993482.Audio551136.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_ALBUM_LIST_NOT_LOADED_BROADCAST = "com.mivorio.dev842139.app993482.Audio551136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ALBUM_LIST_EXPANDED_BROADCAST = "com.mivorio.dev842139.app993482.Audio551136.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ALBUM_LIST_SAVED_BROADCAST = "com.mivorio.dev842139.app993482.Audio551136.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR_BROADCAST = "com.mivorio.dev842139.app993482.Audio551136.PlaylistManager.broadcast.ERROR";

    /**
     * SharedPreferences file that holds the persisted status, so other components can read it
     * through readStatus without a reference to the service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app993482.Audio551136.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Resource IDs of the string arrays used for expanding; each is read with a default of 0 when
     * the extra is missing.
     */
    private static final String EXTRA_FILES_RES_ID_PARAM = "com.mivorio.dev842139.app993482.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID_PARAM = "com.mivorio.dev842139.app993482.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID_PARAM = "com.mivorio.dev842139.app993482.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID_PARAM = "com.mivorio.dev842139.app993482.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app993482.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILENAME_PARAM = "com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME";
    /**
     * Accepted age of the playlist file in milliseconds; a value of 0 or less disables the age
     * check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS_PARAM = "com.mivorio.dev842139.app993482.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID_PARAM = "com.mivorio.dev842139.app993482.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS_PARAM = "com.mivorio.dev842139.app993482.PlaylistManager.extra.STATUS";

    /**
     * Static, so a loaded or expanded playlist stays available across intents and across service
     * instances in the same process.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because these fields are written on the worker thread and read or changed on the
     * main thread by onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled = false;
    /**
     * Mirrored in SharedPreferences by setStatus; onDestroy reads it so that a save in progress is
     * not cancelled.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio551136_PlaylistManager() {
        super("Audio551136_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_ALBUM_LIST, null, context, Audio551136_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_PARAM, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS_PARAM, 0L); // No maximum age
        return intent;
    }

    /**
     * Falls back to UNKNOWN when there are no preferences or the key was never written; the stored
     * string must be a LoadStatus constant name, which storeStatus guarantees.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        // Read the status from SharedPreferences:
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFS_STATUS)) {
            status = LoadStatus.valueOf(sp.getString(PREFS_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefsName() {
        return PREFS_NAME+".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.EXPANDING);
    }

    /**
     * SAVING on its own does not count as busy; only LOADING and EXPANDING do.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, so this is true for the whole expand step even when no
        // save follows it.
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled, which onCreate guarantees.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loading when the service is stopped / destroyed...
        // ...unless we're currently saving to file, to preserve the file integrity
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled even while saving, because only the loader performs the file
        // write.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    /**
     * Handles Load, Expand, Save and Cancel Intent actions.
     */
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time in arrival order, so load, expand
        // and save never overlap within one service instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_ALBUM_LIST.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME_PARAM);
                // A load intent without this extra gets a limit of 86400000 ms, which is one day.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_PARAM, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // A cancel from onStartCommand can arrive while loadPlaylist runs, so it is
                    // checked only after the load returns; a cancelled expander left from an
                    // earlier expand intent in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    Intent localIntent;
                    if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast the playlist:
                            localIntent = new Intent();
                            localIntent.setAction(ACTION_ALBUM_LIST_LOADED_BROADCAST);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME_PARAM, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID_PARAM, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        localIntent = new Intent();
                        localIntent.setAction(ACTION_ALBUM_LIST_NOT_LOADED_BROADCAST);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, and tells receivers why nothing was loaded.
                        localIntent.putExtra(EXTRA_STATUS_PARAM, status.name());
                        localIntent.putExtra(EXTRA_FILENAME_PARAM, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // Reached for a null or empty filename; no loader is created.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_ALBUM_LIST.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expansion works on whatever an earlier load, expand or setCurrentPlaylist left;
                // when that is null the outer else reports ERROR_EXPANDING with neither filename
                // nor id.
                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_PARAM, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_PARAM, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_PARAM, 0);
                    final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_PARAM, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME_PARAM);
                    // A save needs the save extra set to true and a filename that is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean doSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesRes);
                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.description = playlistToExpand.description;
                                expander.copyright = playlistToExpand.copyright;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrives during expand is seen only after expand returns; the
                    // built playlist is then dropped, and currentPlaylist keeps the unexpanded
                    // one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // Called before currentPlaylist is replaced and before the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent localIntent;
                        if (expandedPlaylist != null) {
                            // Broadcast the playlist:
                            localIntent = new Intent();
                            localIntent.setAction(ACTION_ALBUM_LIST_EXPANDED_BROADCAST);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID_PARAM, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs after the expanded broadcast, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, followed by a
                        // saved or error broadcast.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_ALBUM_LIST.equals(action)) {
                // Save the playlist
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME_PARAM);
                // The saved playlist is whatever currentPlaylist holds; if it is null,
                // savePlaylist sets ERROR_SAVING and broadcasts an error carrying the filename.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Opens the file, checks its timestamp against the age limit and reads the playlist only when
     * it is fresh; the result is null on cancel, failure, stale file, missing file or I/O error,
     * and setStatus records which case happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request.
                final long issued = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) { // We got cancelled (or an error).
                    return null;
                }
                final long age = (issued - loader.timestamp);
                // Example: issued 10,000, file timestamp 4,000, so age 6,000, which is accepted
                // under a one-day limit; a timestamp later than issued gives a negative age, which
                // counts as stale unless the limit is 0 or less.
                if (maxAgeMilliseconds <= 0 || 0 <= age && age <= maxAgeMilliseconds) {
                    result = loader.readPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService is told on the worker thread, before onHandleIntent stores the
                    // playlist and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    // A stale file is not read, so the caller gets null and sends the not-loaded
                    // broadcast with STALE.
                    setStatus(LoadStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saves a playlist, by creating a loader for it and having that loader write it to file
     *
     * @param playlist The playlist to persist to file
     * @param filename The name of the file to create to persist the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // The new loader replaces the field, so a cancel or onDestroy acts on this save
            // loader; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error handling below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // Fall through to default handling
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(LoadStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * The field is set first and then persisted, so broadcastError, called right after, reports
     * the new status.
     */
    private void setStatus(LoadStatus value) {
        this.status = value;
        storeStatus(PREFS_STATUS, value);
    }

    private void storeStatus(final String key, final LoadStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus elsewhere in the process sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALBUM_LIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME_PARAM, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that an error occurred.
     * @param filename The name of the file that caused an error, or null
     * @param playlistId The id of the affected playlist, or null
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this, so the extra carries the reason for the
        // error.
        intent.putExtra(EXTRA_STATUS_PARAM, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME_PARAM, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID_PARAM, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued for the worker, so a
     * cancel takes effect while an earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again, with the loader spared during a save.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and it does nothing when it later
        // reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
