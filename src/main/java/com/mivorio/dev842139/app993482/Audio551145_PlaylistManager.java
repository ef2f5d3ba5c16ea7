/*
 * Loads a playlist file, builds an expanded playlist from string-array resources, and saves a
 * playlist, handling one request intent at a time on the IntentService worker thread. Each step
 * records a LoadStatus both in a field and in private SharedPreferences under "STATUS", so other
 * components can query progress through readStatus and the is... helpers. Outcomes go out as local
 * broadcasts whose actions share one prefix and carry filename, playlist id or status-name extras.
 * The static currentPlaylist is shared state: a successful load or expand replaces it, and expand
 * and save read it. Cancel requests act in onStartCommand on the main thread, setting a flag and
 * cancelling any active loader or expander.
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
 * Background service that loads, expands and saves playlists and reports
 * the outcome through local broadcasts.
 */
public class Audio551145_PlaylistManager extends IntentService {
    /**
     * Common prefix of every broadcast action below, exposed through getPrefix so receivers can
     * match all of them.
     */
    public static final String PREFIX_STATUS_ACTION = "com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.";
    /**
     * Outcome actions are sent through LocalBroadcastManager with CATEGORY_DEFAULT; NOT_LOADED and
     * ERROR also carry the current status name in the status extra.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_STATUS_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX_STATUS_ACTION + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX_STATUS_ACTION + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX_STATUS_ACTION + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX_STATUS_ACTION + "broadcast.ERROR";

    /**
     * Request actions are dispatched in onHandleIntent, except CANCEL, which is acted on in
     * onStartCommand so it takes effect while an earlier request is still running.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.action.CANCEL";

    /**
     * Resource-id extras default to 0 when absent and go straight to getStringArray; the max-age
     * extra defaults to DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app993482.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app993482.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app993482.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app993482.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app993482.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app993482.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app993482.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app993482.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that persists the last status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app993482.Audio551145.PlaylistManager";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which applies only when a LOAD intent has no max-age
     * extra; createLoadIntent puts 0, which turns the freshness check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static so it outlives any one service instance; expand and save read it instead of receiving
     * a playlist in the intent.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared in this instance, so later LOAD or EXPAND requests
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;


    public Audio551145_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio551145_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX_STATUS_ACTION;
    }

    /**
     * Builds a LOAD request whose max age of 0 makes loadPlaylist read the file whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio551145_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the persisted status, or UNKNOWN when nothing has been stored yet, so it reflects
     * the service state even from a component that never started it.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == LoadStatus.EXPANDING);
    }

    /**
     * True while a load or an expansion is in progress, judged from the persisted status rather
     * than the instance field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return ((status == LoadStatus.LOADING)
                || (status == LoadStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return ((status == LoadStatus.SAVING)
                || (status == LoadStatus.EXPANDING));
    }

    /**
     * commit writes synchronously, so a readStatus call from another component right after sees
     * the new value.
     */
    private void putStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field, which broadcast extras read, and the persisted copy that the static helpers
     * read in step.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // do not cancel while saving
        if ((status != LoadStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Opens the file, compares its header timestamp with the request time, and returns the
     * playlist or null, leaving FRESH, STALE, NOT_FOUND or ERROR_LOADING as status. If the loader
     * reports cancelled or failed after open, no status is set here and it stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before open, so the age is measured from when the request began, not
                // from when reading ended.
                long issued = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // check timestamp
                    long age = issued - loader.timestamp;
                    // A max age of zero or less skips the freshness check. Otherwise the file is
                    // loaded only when 0 <= age <= max age. For example, with the 86,400,000 ms
                    // default, a header written 25 hours earlier gives an age of 90,000,000 and
                    // ends as STALE with a null result. A timestamp later than issued gives a
                    // negative age, which is also STALE.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) { // load playlist only if it's fresh
                        // AudioService is told of the new playlist before onHandleIntent
                        // broadcasts it.
                        playlist = loader.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, null filename or empty filename goes straight to ERROR_SAVING. On success
     * it broadcasts SAVED and returns early; an IOException falls through to the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null != playlist)
                && (null != filename)
                && (!"".equals(filename))) {
            // Set before the write so onDestroy sees SAVING and does not cancel the new loader
            // mid-save.
            setStatus(LoadStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null); // playlist was not saved
    }

    /**
     * The status extra comes from the current field, so each caller sets the failure status first;
     * null filename or id extras are simply left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the extras are read, so isLoadingOrExpanding answers true for
                // the whole request.
                setStatus(LoadStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((null != fileName) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Any cancel signal turns the result into CANCELLED_LOADING, even when a
                    // playlist was read; an expander left over from an earlier EXPAND on this
                    // instance also counts.
                    if (!cancelled
                            && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast so
                                // receivers can fetch it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null result is explained by the status extra, for example STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed after
                            // open.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null); // cancelled before
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null); // missing filename
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Local copy, so a setCurrentPlaylist call from another thread cannot swap the
                // source mid-expansion.
                Playlist savedPlaylist = currentPlaylist;
                String playlistId = null;
                if (savedPlaylist != null) {
                    playlistId = savedPlaylist.id;
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test, and savePlaylist then ends it as ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started ends the request without
                    // touching resources.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylist.id);
                        return;
                    } else {
                        if (savedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander is built from the source id and name; artist,
                                // image, album and genre are copied over so the expanded playlist
                                // keeps them.
                                expander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] tracks = res.getStringArray(trackTypesResId);
                                    expander.artist = savedPlaylist.artist;
                                    expander.imageUrl = savedPlaylist.imageUrl;
                                    expander.album = savedPlaylist.album;
                                    expander.genre = savedPlaylist.genre;
                                    // The four arrays are handed to expand in this order: files,
                                    // titles, descriptions, track types.
                                    expandedPlaylist = expander.expand(files, titles, descriptions, tracks).build();
                                }
                            }
                        }
                    }

                    // Checked after expansion, so a cancel that lands during expand discards the
                    // result even if build returned one.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces
                        // currentPlaylist and is broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // With saving, the status moves EXPANDED, SAVING, then SAVED or
                        // ERROR_SAVING, and savePlaylist sends the matching broadcast.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither
                    // filename nor playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; savePlaylist sets SAVING again before
                // writing.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
            // else unknown request
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued, so a cancel
     * reaches work that is already running. It sets the flag, cancels the active loader and
     * expander, and asks the service to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
