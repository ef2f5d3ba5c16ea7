/*
 * Runs playlist work one request at a time on the worker thread of an IntentService: it loads a
 * playlist file subject to an age limit, expands the current in-memory playlist from string-array
 * resources, and saves a playlist back to a file. Each step writes a LoadStatus name both to a
 * field and to private shared preferences, so the static helpers such as readStatus can query
 * progress from other components, and outcomes go out as local broadcasts. The static
 * currentPlaylist is state shared by all requests. A broadcast load or expand stores its result
 * there, and expand and save read from it, so they depend on an earlier load or on
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread, which sets
 * the cancelled flag and cancels any live loader or expander.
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

public class Audio551137_PlaylistManager extends IntentService
{
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app993482.Audio551137.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app993482.Audio551137.PlaylistManager.action.EXPAND";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app993482.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME";


    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app993482.Audio551137.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app993482.Audio551137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app993482.Audio551137.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app993482.Audio551137.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app993482.Audio551137.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app993482.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app993482.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "com.mivorio.dev842139.app993482.Audio551137.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read or write state on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by every load and every save; onStartCommand and onDestroy cancel it by assigning
     * its state directly.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Once set, this stays true for the life of the instance, so any later load or expand handled
     * by the same instance takes the cancelled path.
     */
    private volatile boolean cancelled;


    // Expanding
    private volatile Playlist.PlaylistExpander expander;


    private static final String ACTION_SAVE = "com.mivorio.dev842139.app993482.Audio551137.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app993482.Audio551137.PlaylistManager.action.CANCEL";


    // Expanding extras
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app993482.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app993482.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app993482.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app993482.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app993482.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio551137_PlaylistManager() {
        super("Audio551137_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the file at any age, because it treats
     * maxAgeMillisecs <= 0 as no limit.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio551137_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // No maximum age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without the extra get 1000*60*60*24 = 86,400,000 ms, one day, which
                // still fits in an int before widening to long.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                Playlist playlist = null;

                // A null or empty filename fails at once; broadcastError then omits the filename
                // extra when it is null.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If loading play-list were not cancelled then broadcast loaded or not loaded outcome
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        broadcastLoad(filename, playlist);
                    }
                    else
                    {
                        // The status extra is STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist, or still LOADING when the loader reported cancellation or
                        // failure without throwing.
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                }
                else
                {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(LoadStatus.EXPANDING);

                // Taking a local copy keeps the whole expansion on one playlist even if
                // setCurrentPlaylist runs on another thread meanwhile.
                Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    String playlistId = playlist.id;

                    // All four ids must be supplied: 0 is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes the empty check, because "".equals(null) is false,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled)
                    {
                        // Cancelled before expanding started
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in the field so a cancel arriving in onStartCommand can stop it
                            // mid-expansion. The constructor takes only id and name, so the other
                            // metadata is copied from the source playlist below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.artist = playlist.artist;
                                expander.genre = playlist.genre;
                                expander.album = playlist.album;
                                expander.imageUrl = playlist.imageUrl;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander is null here only when getResources returned null;
                    // expandedPlaylist is then null as well, so the request ends as
                    // ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled())
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(LoadStatus.EXPANDED);

                            // Notify audio service that a playlist has been expanded
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            broadcastExpand(expandedPlaylist);

                            if (saveAfterExpanding)
                            {
                                // Status then moves from EXPANDED to SAVING and ends as SAVED or
                                // ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }

                        }
                        else
                        {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(LoadStatus.SAVING);

                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // as ERROR_SAVING with an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf would throw IllegalArgumentException for a
     * stored string that is not a constant name, but writePreference stores only enum names.
     */
    static LoadStatus readStatus(ContextWrapper context)
    {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            String statusName;
            if (preferences.contains(PREFS_STATUS))
            {
                statusName = preferences.getString(PREFS_STATUS, LoadStatus.UNKNOWN.name());
                status = LoadStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.EXPANDING);
    }

    /**
     * These checks read the persisted value, so they reflect the last status written even when no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.LOADING ||
                status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.SAVING ||
                status == LoadStatus.EXPANDING);
    }

    /**
     * Returns a playlist only when open succeeded, the loader reports neither cancellation nor
     * failure, and the file is fresh enough; otherwise it returns null and leaves the reason in
     * status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before open, so time spent opening the file does not count
                // toward its age.
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long age = currentTime - loader.timestamp;
                    // With a limit of 86,400,000 ms, a file stamped two hours ago has an age of
                    // 7,200,000 and loads. A timestamp in the future gives a negative age and
                    // counts as stale.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
                    {
                        // Play-list is recent enough, so load it
                        playlist = loader.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);

                        // Notify audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        // Current play-list is stale, so set status and return null
                        setStatus(LoadStatus.STALE);
                        playlist = null;
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Play-list not found
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                // Couldn't read play-list
                e.printStackTrace();
                // The FileNotFoundException catch must stay first because it subclasses
                // IOException; swapped, a missing file would be reported as ERROR_LOADING instead
                // of NOT_FOUND.
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Rejects a null playlist and a null or empty filename.
        boolean canSave = !(playlist == null || filename == null || "".equals(filename));

        if (canSave)
        {
            setStatus(LoadStatus.SAVING);

            // This replaces the loader field, so a cancel arriving during the save touches this
            // loader, while onDestroy leaves it alone as long as status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are updated together, so this instance and outside readers see
     * the same value.
     */
    private void setStatus(LoadStatus status)
    {
        this.status = status;

        writePreference(PREFS_STATUS, status);
    }

    private void writePreference(String name, LoadStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit writes synchronously, which is acceptable on the worker thread and means
                // readStatus sees the new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    // broadcast play-list loaded intent
    private void broadcastLoad(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only a load that reaches this broadcast replaces the current playlist, so a
            // cancelled or stale load leaves the previous one in place.
            currentPlaylist = playlist;
            statusIntent.putExtra(EXTRA_FILENAME, filename);
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(statusIntent);
        }
    }

    // broadcast play-list expanded intent
    private void broadcastExpand(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(statusIntent);
        }
    }


    // broadcast play-list saved intent
    private void broadcastSaved(String filename)
    {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    // broadcast error intent
    private void broadcastError(String filename, String playlistId)
    {
        // The status extra is always present, but the filename and playlist id extras are added
        // only when non-null, so receivers must handle their absence.
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(statusIntent);
    }

    @Override
    public void onCreate() {
        // The broadcast manager is created here, before any intent is handled, because every
        // broadcast helper uses it without a null check.
        super.onCreate();

        // Create local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static public String getActionPrefix()
    {
        // Matches the start of the action and broadcast names, but not the extra keys, which use a
        // shorter prefix.
        return "com.mivorio.dev842139.app993482.Audio551137.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as each intent arrives, before it is queued, so a cancel
        // can take effect while a long request is still running on the worker thread.
        boolean cancel = false;

        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancel = true;
            }
        }

        if (cancel)
        {
            cancelled = true;
            if (loader != null)
            {
                // The loader is cancelled by setting its state, while the expander has its own
                // cancel method; both are then reported by their isCancelled checks in
                // onHandleIntent.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }

            // stopSelf ends the service, so onDestroy follows and repeats the cancellation for any
            // loader or expander still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Don't interrupt a play-list that is being saved
        if (status != LoadStatus.SAVING)
        {
            // A loader is cancelled on destroy only while not saving, so a save in progress is not
            // cut short.
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, including during a save that follows an
        // expansion.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }
}
