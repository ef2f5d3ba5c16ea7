/*
 * Runs playlist loading, expanding and saving as an IntentService, so each request Intent is
 * handled by onHandleIntent on the service's worker thread, one at a time, and dispatched by its
 * action string. Progress is recorded as a LoadStatus both in the volatile status field and,
 * through setStatus and writeStatus, in a private shared-preferences file, which the static
 * isLoading, isExpanding and isSavingOrExpanding read from any ContextWrapper. Results go out as
 * local broadcasts carrying only the file name, playlist id or status name, while the playlist
 * itself is kept in the static currentPlaylist that receivers fetch with getCurrentPlaylist.
 * Cancel requests are caught in onStartCommand, before the intent is queued, and flag the active
 * loader and expander.
 */
package com.mivorio.dev842139.app993482;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Used to manage (load/save/expand) playlists outside the UI thread.
 */
public class Audio551139_PlaylistManager extends IntentService
{
    /**
     * Returns the prefix that every ACTION_ and BROADCAST_ name starts with; the EXTRA_ keys use a
     * different prefix without the Audio551139 part.
     */
    public static String getPreferencePrefix()
    {
        return "com.mivorio.dev842139.app993482.Audio551139.PlaylistManager.";
    }

    /**
     * Action strings checked by onHandleIntent and onStartCommand; ACTION_CANCEL only has an
     * effect in onStartCommand.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev842139.app993482.Audio551139.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev842139.app993482.Audio551139.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev842139.app993482.Audio551139.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev842139.app993482.Audio551139.PlaylistManager.action.SAVE";

    /**
     * Actions of the local broadcasts this service sends; each carries CATEGORY_DEFAULT, and
     * BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED also carry the status name in
     * EXTRA_STATUS.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app993482.Audio551139.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app993482.Audio551139.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app993482.Audio551139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app993482.Audio551139.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app993482.Audio551139.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Keys read from request intents and written into broadcasts; the four RES_ID extras name
     * string-array resources read when expanding.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app993482.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app993482.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app993482.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app993482.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app993482.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app993482.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app993482.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev842139.app993482.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file holding the status; WKS_STATUS is the only key
     * setStatus writes, so the last status outlives this service instance and other components can
     * read it.
     */
    private static final String WKS_PREFERENCES = "com.mivorio.dev842139.app993482.Audio551139.PlaylistManager";
    private static final String WKS_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance: the broadcast senders set it before
     * broadcasting, and ACTION_EXPAND and ACTION_SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /** Set when a cancel request has been received. */
    private volatile boolean cancelled;

    /** Used to expand a playlist in the background. */
    private volatile Playlist.PlaylistExpander expander;

    /** Used to load a playlist in the background. */
    private volatile Playlist.PlaylistLoader loader;

    /** Used as the context for sending broadcast intents. */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** Tracks the state of loading/saving/expanding. */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * IntentService needs a no-argument constructor here; the name is passed on to name the worker
     * thread.
     */
    public Audio551139_PlaylistManager()
    {
        super("Audio551139_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Creates an Intent for loading the playlist in fileName. Returned Intent should be passed to {@link
     * android.content.ContextWrapper#startService(android.content.Intent)} to instantiate and start the service
     * for loading.
     * @param context The Context for the starting ContextWrapper.
     * @param fileName Name of file with playlist info.
     * @return Intent that should be used to create service for loading the playlist.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        // Explicit intent targeting this service class, with ACTION_LOAD and no data URI.
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio551139_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 disables the age check when loading.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Returns true if a playlist is being expanded.
     * @param target The ContextWrapper supplying access to the shared preferences.
     * @return true if a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper target)
    {
        return readStatus(target) == LoadStatus.EXPANDING;
    }

    /**
     * Returns true if a playlist is being loaded or expanded.
     * @param target The ContextWrapper supplying access to the shared preferences.
     * @return True if a playlist is being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper target)
    {
        // Reads the stored status rather than a field, so callers need no reference to the running
        // service and see the last status any instance wrote.
        LoadStatus status = readStatus(target);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper target)
    {
        LoadStatus status = readStatus(target);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Attempts to load the playlist from fileName.
     * Playlist will not be loaded if file is older than maxAgeMillis old.
     * @param fileName Name of file containing playlist data.
     * @param maxAgeMillis Playlist must be newer than this to be loaded; 0 or less disables the check.
     * @return The loaded playlist, or null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        // Kept in a field so onStartCommand and onDestroy, on the main thread, can mark it
        // cancelled while this call runs on the worker thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before opening, so the time spent in open does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (loader.isCancelled() || loader.isFailed())
                {
                    return null;
                }
                // Example: with maxAgeMillis 86400000 (24 hours), a file stamped 90000000 ms
                // before now is STALE; a timestamp in the future gives a negative age and is also
                // STALE, while a maxAgeMillis of 0 skips both tests.
                long ageMillis = now - loader.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                {
                    setStatus(LoadStatus.STALE);
                    return null;
                }
                // Only reached when the file is recent enough; the status becomes FRESH before
                // AudioService is told about the playlist.
                Playlist playlist = loader.readPlaylist(this);
                setStatus(LoadStatus.FRESH);
                // Notify about loading the playlist.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // A missing file leaves NOT_FOUND in the status, and onHandleIntent then sends
                // PLAYLIST_NOT_LOADED carrying that name rather than an error broadcast.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored name that matches no LoadStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper target)
    {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences = target.getSharedPreferences(WKS_PREFERENCES, MODE_PRIVATE);
        if (preferences != null && preferences.contains(WKS_STATUS))
        {
            String statusName = preferences.getString(WKS_STATUS, LoadStatus.UNKNOWN.name());
            status = LoadStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Saves the playlist to the indicated file.
     * @param playlist Playlist to save.
     * @param file Name of file to use for saving the playlist.
     */
    private void savePlaylist(Playlist playlist, String file)
    {
        // A null playlist, a null file or an empty file name skips saving and falls through to
        // ERROR_SAVING and an error broadcast, as does an IOException from save.
        if (playlist != null && file != null && !"".equals(file))
        {
            setStatus(LoadStatus.SAVING);
            // Replaces the loader field, so onDestroy later sees this save loader; onDestroy
            // leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, file);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(file);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    /**
     * Updates the in-memory copy, used by the broadcasts and onDestroy, and the stored copy read
     * by the static checks; commit writes synchronously before returning.
     */
    private void setStatus(LoadStatus status)
    {
        this.status = status;
        writeStatus(WKS_STATUS, status);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * The status name tells receivers which step failed, for example ERROR_SAVING or
     * CANCELLED_LOADING; the file name and playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast method sends through it;
        // LocalBroadcastManager delivers only within this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService stops itself once its queue is empty, so this also runs after normal
     * completion; the isRunning and isPending checks limit cancelling to work still in progress.
     */
    @Override
    public void onDestroy()
    {
        // Unless the playlist is being saved, cancel loading.
        if (status != LoadStatus.SAVING)
        {
            // If loading is still pending or running then we can cancel it.
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Cancel the expander if it is still active.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The platform may deliver a null intent; it is ignored.
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(LoadStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Default max age is 24 hours.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
            Playlist playlist = null;
            // An absent or empty name fails before any file access, with ERROR_LOADING and an
            // error broadcast.
            if (fileName == null || "".equals(fileName))
            {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            playlist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation wins over the result: even if a playlist was read, a cancel flag on the
            // service, the loader or an expander left from an earlier request turns it into
            // CANCELLED_LOADING and an error broadcast.
            if (cancelled || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled()))
            {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            }
            else if (playlist != null)
            {
                sendLoadedBroadcast(fileName, false, playlist);
            }
            else
            {
                // loadPlaylist returned null without cancelling; the status it left, STALE,
                // NOT_FOUND, ERROR_LOADING, or still LOADING when open reported failure, goes into
                // the broadcast.
                sendNotLoadedBroadcast(fileName, false);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            // Expands the playlist stored by an earlier load or expand, not one carried in the
            // intent.
            setStatus(LoadStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            String playlistID = null;
            Playlist expandedPlaylist = null;
            if (playlist != null)
            {
                playlistID = playlist.id;
                boolean save = false;
                // A missing extra gives 0, which is not a valid resource id, so getStringArray
                // below throws Resources.NotFoundException for it.
                int fileListResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleListResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrListResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typeListResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name leaves save false; a null name does not, and savePlaylist then
                // reports ERROR_SAVING.
                if (!"".equals(fileName))
                {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // A cancel received before expansion starts ends the request here with
                // CANCELLED_EXPANDING.
                if (cancelled)
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Stored in the field before expanding so a cancel from onStartCommand or
                        // onDestroy can reach it while expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null)
                        {
                            // The four arrays are passed to expand in this order: files, titles,
                            // descriptions, types; their lengths are not compared here.
                            String[] files = resources.getStringArray(fileListResID);
                            String[] titles = resources.getStringArray(titleListResID);
                            String[] descriptions = resources.getStringArray(descrListResID);
                            String[] types = resources.getStringArray(typeListResID);
                            // Copy the fields that are kept from the source playlist.
                            expander.folder = playlist.folder;
                            expander.parent = playlist.parent;
                            expander.sourcePath = playlist.sourcePath;
                            expander.owner = playlist.owner;
                            // Expand the playlist.
                            expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Checked after expand returns, so a cancel that arrives during expansion discards
                // its result.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                else if (expandedPlaylist != null)
                {
                    // Order matters: EXPANDED is stored, AudioService is told, then
                    // sendExpandedBroadcast replaces currentPlaylist with the expanded playlist
                    // before any save, so a later ACTION_SAVE also saves the expanded version.
                    setStatus(LoadStatus.EXPANDED);
                    // Notify about expanding the playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    sendExpandedBroadcast(expandedPlaylist, false);
                    if (save)
                    {
                        // Save the playlist if appropriate.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else
            {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(LoadStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), fileName);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread for every start request, before super queues the intent, so a cancel
     * reaches the running loader or expander without waiting behind the job in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even with requests still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only the playlist id travels in the intent, so the playlist is stored statically first;
     * every caller here passes cancelled as false.
     */
    private void sendExpandedBroadcast(Playlist playlist, boolean cancelled)
    {
        if (!cancelled && playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Keep the playlist so receivers can get it with getCurrentPlaylist().
            Audio551139_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Same pattern as sendExpandedBroadcast, adding the file name so receivers can match the
     * result to their load request.
     */
    private void sendLoadedBroadcast(String fileName, boolean cancelled, Playlist playlist)
    {
        if (!cancelled && playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Keep the playlist so receivers can get it with getCurrentPlaylist().
            Audio551139_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendNotLoadedBroadcast(String fileName, boolean cancelled)
    {
        if (!cancelled)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is whatever loadPlaylist left, telling receivers why nothing was
            // loaded.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Takes the key as a parameter, but setStatus, its only caller, always passes WKS_STATUS.
     */
    private void writeStatus(String key, LoadStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(WKS_PREFERENCES, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
