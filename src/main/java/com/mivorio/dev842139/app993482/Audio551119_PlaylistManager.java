/*
 * Runs playlist load, expand, save and cancel requests as an IntentService. Load, expand and save
 * intents are handled one at a time on a worker thread in onHandleIntent, while cancel is acted on
 * at once in onStartCommand. Each request moves a LoadStatus through setStatus, which keeps a
 * volatile field and a private preference entry in step, so static helpers such as readStatus and
 * isLoading can check progress without a service instance. The loaded or expanded playlist is kept
 * in a static field shared with the rest of the process, and results go out as local broadcasts
 * carrying the filename, playlist ID or status. Expanding and saving act on that current playlist,
 * so it must be set, by a load or by setCurrentPlaylist, before either runs.
 */
package com.mivorio.dev842139.app993482;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio551119_PlaylistManager extends IntentService {
    /**
     * Computed by getPrefix at class initialisation; every action and broadcast name below starts
     * with it, so changing getPrefix changes all of those strings.
     */
    static private final String PLAYLIST_MANAGER_PREFIX = getPrefix();

    /**
     * Name of the shared preferences file holding the status.
     */
    static private final String PREFERENCES_NAME = "com.mivorio.dev842139.app993482.Audio551119.PlaylistManager";

    /**
     * Preference key under which the status is stored.
     */
    static private final String PLAYLIST_STATUS_KEY = "STATUS";

    /**
     * Prefix shared by the intent extras.
     */
    static private final String EXTRA_PREFIX = "com.mivorio.dev842139.app993482.PlaylistManager.";

    /**
	 * An intent to load a playlist.
     *
     * Use {@link #createLoadIntent} to create an Intent that can be passed to startService().
	 */
	static private final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action." + "LOAD";

	/**
	 * An intent to expand the current playlist.
	 */
    private final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action." + "EXPAND";

	/**
	 * An intent to cancel a load or expand in progress.
	 */
    static private final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action." + "CANCEL";

	/**
	 * An intent to save the current playlist to a file.
	 */
    private final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action." + "SAVE";

	/**
	 * Extra for filename. May contain empty string or null.
	 */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra." + "FILENAME";

	/**
	 * Extra for the maximum age in milliseconds of a saved playlist file;
	 * older files are treated as stale.
	 */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra." + "MAX_AGE_MILLISECS";

	/**
	 * Extra for the title resource ID for expanded playlist mode
	 */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra." + "TITLES_RES_ID";

	/**
	 * Extra for the description resource ID for expanded playlist mode
	 */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra." + "DESCRIPTIONS_RES_ID";

	/**
	 * Extra for the track type resource ID for expanded playlist mode
	 */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra." + "TRACK_TYPES_RES_ID";

	/**
	 * Extra for the filename resource ID for expanded playlist mode
	 */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra." + "FILES_RES_ID";

	/**
	 * Extra to indicate if the expanded playlist should be saved to the
	 * filename in EXTRA_FILENAME
	 */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra." + "SAVE_AFTER_EXPANDING";

	/**
	 * Extra for the name of the current status.
	 */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra." + "STATUS";

	/**
	 * Extra for the ID of the affected playlist.
	 */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra." + "PLAYLIST_ID";

	/**
	 * A broadcast indicating an error has occurred.
	 */
    static private final String BROADCAST_ERROR = PLAYLIST_MANAGER_PREFIX + "broadcast." + "ERROR";

	/**
	 * A broadcast indicating the playlist has been loaded.
	 */
    static private final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast." + "PLAYLIST_LOADED";

	/**
	 * A broadcast indicating the playlist has failed to load.
	 */
    static private final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";

	/**
	 * A broadcast indicating the playlist has been expanded into a multifile playlist.
	 */
    static private final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX + "broadcast." + "PLAYLIST_EXPANDED";

	/**
	 * A broadcast indicating the playlist has been saved to a file.
	 */
    static private final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + "broadcast." + "PLAYLIST_SAVED";

    /**
     * Holds the loader for the current load or save; it is written on the worker thread and read
     * from onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand; onHandleIntent checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Static, so the playlist outlives this service instance and is visible to other code in the
	 * process; ACTION_EXPAND and ACTION_SAVE work on whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the status that broadcastError and broadcastNotLoaded put into
	 * EXTRA_STATUS.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * A missing preference file or key gives UNKNOWN; a stored name that is not a LoadStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PLAYLIST_STATUS_KEY)) {
            status = LoadStatus.valueOf(preferences.getString(PLAYLIST_STATUS_KEY, LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context).equals(LoadStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status.equals(LoadStatus.LOADING) || status.equals(LoadStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status.equals(LoadStatus.SAVING) || status.equals(LoadStatus.EXPANDING);
    }

    public static String getPrefix() {
        return "com.mivorio.dev842139.app993482.Audio551119.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Every status change goes through here so the field and the preference stay equal; call it
	 * before any broadcast that carries the status.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		saveStatus(PLAYLIST_STATUS_KEY, status);
	}

	private void saveStatus(String key, LoadStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made afterwards sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Ends in SAVED plus BROADCAST_PLAYLIST_SAVED, or in ERROR_SAVING plus BROADCAST_ERROR when
	 * the playlist is null, the filename is null or empty, or save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			// The save reuses the loader field, so a CANCEL arriving now marks this loader
			// cancelled, while onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(LoadStatus.SAVED);
					saved = true;
					broadcastSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Either argument may be null and is then left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistLoaded(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	public Audio551119_PlaylistManager() {
		super("Audio551119_PlaylistManager");
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
	 * without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio551119_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns a playlist only when open succeeds, the loader is neither cancelled nor failed, and
	 * the file is fresh. Every other path returns null, with status NOT_FOUND, ERROR_LOADING or
	 * STALE, or left unchanged when the loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
            try {
                // Taken before open so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // A positive maximum age marks older saved playlists as stale
                    long loadAge = now - loader.timestamp;
                    // Example: a maxAgeMillis of 86,400,000 and a timestamp 90,000,000 ms old give
                    // a loadAge above the limit, so the status is STALE and the result null. A
                    // future timestamp, giving a negative age, is also stale, and a maxAgeMillis
                    // of 0 or less skips the test.
                    if (!(maxAgeMillis <= 0) && (loadAge < 0 || loadAge > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException ignored) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
		return result;
	}

	private void broadcastNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
    public void onCreate() {
	    super.onCreate();
	    // Every broadcast helper uses this manager, so onCreate must run before any intent is
	    // handled.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled, but a loader busy saving is left to
		// finish.
		if (!status.equals(LoadStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    /**
     * Runs on the main thread as soon as an intent arrives, ahead of the worker queue, so CANCEL
     * can stop a load or expand already in progress instead of waiting behind it.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		// Every intent, CANCEL included, is still passed on and queued; onHandleIntent then
		// ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// through BROADCAST_ERROR even if a playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING.
						broadcastNotLoaded(filename);
					}
					else {
                        setCurrentPlaylist(playlist);
                        broadcastPlaylistLoaded(filename, playlist.id);
                    }
                }
                else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            }
            else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
					Playlist expanded = null;
					String playlistId = playlist.id;
					// Each ID defaults to 0, which is not a valid resource ID, so getStringArray
					// throws Resources.NotFoundException unless the sender supplies all four.
					int filenamesXmlId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesXmlId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsXmlId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesXmlId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // "".equals(null) is false, so a missing filename with the flag set still
                    // requests a save, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
							!"".equals(saveFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the current playlist's id and name, then gets its
							// author, info, description and image URL below, and its tracks from
							// the four string arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filenamesXmlId);
								String[] titles = resources.getStringArray(titlesXmlId);
								String[] descriptions = resources.getStringArray(descriptionsXmlId);
								String[] trackTypes = resources.getStringArray(trackTypesXmlId);
								expander.author = playlist.author;
								expander.info = playlist.info;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expansion, because a CANCEL handled in onStartCommand can
					// cancel the expander while expand runs.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers calling getCurrentPlaylist see it.
							setCurrentPlaylist(expanded);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							// The save moves the status on to SAVING and then SAVED or
							// ERROR_SAVING, so EXPANDED does not remain the persisted status.
							savePlaylist(expanded, saveFilename);
						}
					}
					else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
                else {
					// There is no current playlist to expand.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            }
			else if (ACTION_SAVE.equals(action)) {
				// If no playlist is current, savePlaylist ends in ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand
			}
		}
	}

}
