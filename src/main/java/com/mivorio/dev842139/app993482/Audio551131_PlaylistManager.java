/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. Each step
 * records a LoadStatus both in a volatile field and in private SharedPreferences, so static
 * helpers such as getStatus and isBusyLoading can read progress from any ContextWrapper. A loaded
 * or expanded playlist is kept in a static field that expand and save both read, so a load or
 * setCurrentPlaylist has to come first; otherwise they end in ERROR_EXPANDING or ERROR_SAVING.
 * Cancel intents are caught in onStartCommand on the main thread, where they set a flag and mark
 * the active loader and expander cancelled.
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

public class Audio551131_PlaylistManager extends IntentService {

	/**
	 * Actions dispatched in onHandleIntent; ACTION_CANCEL is also intercepted earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD =
		"com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra keys shared by request intents and result broadcasts; EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID travel in both directions.
	 */
	private static final String EXTRA_FILENAME =
		"com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev842139.app993482.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev842139.app993482.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev842139.app993482.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev842139.app993482.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev842139.app993482.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev842139.app993482.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
		"com.mivorio.dev842139.app993482.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev842139.app993482.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Actions of the local broadcasts sent back to listeners, each sent with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_ERROR =
		"com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread; l holds the loader during a load and is replaced by a saving
	 * loader in savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader l;
	private volatile Playlist.PlaylistExpander pe;

	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
	 * name, and onDestroy checks it.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent and cleared nowhere in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled = false;

	private static final String THIS_PREFIX =
		"com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.";
	private static final String STATUS_PREF_NAME =
		"com.mivorio.dev842139.app993482.Audio551131.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	/**
	 * Static, so it outlives service instances and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio551131_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio551131_PlaylistManager");
	}
		
	/**
	 * Creates an intent that makes this service load the specified
	 * playlist, whatever its age.
	 *
	 * @param context The calling context
	 * @param filename The filename of the playlist
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio551131_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check; without this extra, onHandleIntent
		// would apply its default of one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Opens the file, reads the playlist only if it is fresh enough, and returns null otherwise.
	 * Status ends FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING if the loader reports
	 * cancelled or failed after open. Example: a file timestamped 2 hours ago with maxAgeMillis
	 * 86,400,000 gives age 7,200,000, so it is read; with maxAgeMillis 3,600,000 it is STALE and
	 * null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		LoadStatus result = LoadStatus.UNKNOWN;
		// Stored in the field rather than a local so onStartCommand and onDestroy can cancel it
		// while open runs.
		l = new Playlist.PlaylistLoader();

		if (l != null) {
			try {
				// Captured before open, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				l.open(this,  filename);
				if (!l.isCancelled() && !l.isFailed()) {
					long age = now - l.timestamp;
					// A negative age, meaning a timestamp later than now, counts as stale unless
					// the check is disabled.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = l.readPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(LoadStatus.STALE);
					}
				}
				// Normal, stale and cancelled paths return here, so the setStatus below only
				// reports the caught exceptions.
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to yield NOT_FOUND instead of ERROR_LOADING.
				result = LoadStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				result = LoadStatus.ERROR_LOADING;
			}
			
			setStatus(result);
		}

		return playlist;
	}

	/**
	 * Reads the status written by putStatusPref, or UNKNOWN when the key is absent; valueOf throws
	 * IllegalArgumentException if the stored text is not a LoadStatus name.
	 */
	static LoadStatus getStatus(ContextWrapper contextWrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_PREF))
				status = LoadStatus.valueOf(sharedPreferences.getString(STATUS_PREF, LoadStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix() {
		return THIS_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return Audio551131_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio551131_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == LoadStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy here and in isBusySaving, since an expansion may end with a save.
	 */
	static boolean isBusyLoading(ContextWrapper wrapper) {
		LoadStatus status = getStatus(wrapper);
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}

	static boolean isBusySaving(ContextWrapper wrapper) {
		LoadStatus status = getStatus(wrapper);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so sends rely on onCreate having run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is only cancelled when not saving, so a save in progress is left to finish;
		// the expander is cancelled whenever it is pending or running.
		if (status != LoadStatus.SAVING && (l != null && (l.isPending() || l.isRunning())))
			l.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if (pe != null && (pe.isPending() || pe.isRunning()))
			pe.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect during the
		// running job instead of waiting behind it in the queue; the cancel intent is still passed
		// to super and later reaches onHandleIntent as a no-op.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (l != null)
					l.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (pe != null)
					pe.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in
				// an int before widening to long.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is reported as CANCELLED_LOADING and not stored as current here.
					if (cancelled || (l != null && l.isCancelled()) || (pe != null && pe.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio551131_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				Playlist currentPlaylist = Audio551131_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {				
					String playlistId = currentPlaylist.id;
					
					// Each id must name a string-array resource; 0 is not a valid resource id and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId					= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId					= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename	= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING; example: filename "a.pls" with the flag true saves the
					// expanded playlist.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
					Playlist expanded = null;		
					// The cancel flag is checked once, before expansion starts; the early return
					// skips the status handling below.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander gets the current playlist's id and name, and the copied
							// description, author, image URL and publisher carry over into the
							// built playlist.
							pe = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (pe != null) {
								String [] files							= resources.getStringArray(filesResId);
								String [] titles						= resources.getStringArray(titlesResId);
								String [] descriptions			= resources.getStringArray(descriptionsResId);
								String [] trackTypes				= resources.getStringArray(trackTypesResId);
			
								pe.description = currentPlaylist.description;
								pe.author = currentPlaylist.author;
								pe.imageUrl = currentPlaylist.imageUrl;
								pe.publisher = currentPlaylist.publisher;
								expanded = pe.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
	
					// Expander cancellation wins over a built result, so a cancelled expansion is
					// never reported as EXPANDED.
					if (pe != null && pe.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(LoadStatus.EXPANDED);
						// AudioService is told before the static playlist is replaced and
						// listeners are notified.
						AudioService.onPlaylistExpanded(expanded);
						
						// finished expanding, so notify the listeners
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio551131_PlaylistManager.currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
							
						// Saving follows the expanded broadcast, so listeners see EXPANDED first,
						// then SAVED or an error, and status moves on to SAVING and SAVED.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);

				// Saves whatever the static current playlist holds; a null playlist or filename
				// ends in ERROR_SAVING.
				savePlaylist(
					Audio551131_PlaylistManager.getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes the playlist through a new loader wrapping it; a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(LoadStatus.SAVING);

				// Replaces the load loader in the field, so a later cancel targets this save,
				// while onDestroy leaves it alone during SAVING.
				l = new Playlist.PlaylistLoader(playlist);
				if (l == null)
					return;
				try {
					l.save(this,  filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (saved) {
					setStatus(LoadStatus.SAVED);

					// finished saving, so notify the listeners
					broadcastSaved(filename);
				}
			}
		}
		
		if (!saved) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the preference in step, so this instance and the static getStatus
	 * readers see the same value.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		putStatusPref(STATUS_PREF, status);
	}

	/**
	 * Broadcast the status of a save operation. Called at the end
	 * of the saving processing.
	 *
	 * @param filename Filename of the saved playlist
	 */
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Convenience wrapper for putting the status in SharedPreferences.
	 * Status is written to SharedPreferences using +commit()+.
	 *
	 * @param key See SharedPreferences.Editor.putString(...)
	 * @param value See SharedPreferences.Editor.putString(...)
	 * @see SharedPreferences.Editor
	 * @see android.content.SharedPreferences.Editor#putString(String, String)
	 */
	private void putStatusPref(String key, LoadStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, which blocks only the worker thread that calls
				// setStatus.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error. Called only if the loading/saving/expansion
	 * operation ended abnormally.
	 *
	 * @param filename Filename of the playlist, or null if the action
	 * is an expand
	 * @param playlistId The playlist id, or null if the action is a
	 * load or save
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, so callers set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}
}
