/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist from four string-array resources, and saves a playlist to a file. Callers
 * send action intents, and createLoadIntent builds the load one. onHandleIntent dispatches on the
 * action, hands the work to Playlist.PlaylistLoader or Playlist.PlaylistExpander, and reports the
 * result as a local broadcast. Every step is recorded by setStatus, both in a volatile field and
 * in private SharedPreferences, so the static helpers can read progress from any context. A cancel
 * intent is handled in onStartCommand on the main thread, where it flags whichever loader or
 * expander is in flight.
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

public class Audio551122_PlaylistManager extends IntentService {

	static private final String PACKAGE_NAME = "com.mivorio.dev842139.app993482.Audio551122";
	/**
	 * One day in milliseconds (1000*60*60*24 = 86,400,000). It applies only when a load intent
	 * lacks the max-age extra.
	 */
	static private final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	static private final String _ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.action.";

	static private final String _EXTRA_PREFIX = "com.mivorio.dev842139.app993482.PlaylistManager.extra.";
	
	static private final String _ACTION_LOAD = _ACTION_PREFIX + "LOAD";
	static private final String _ACTION_EXPAND = _ACTION_PREFIX + "EXPAND";
	static private final String _ACTION_SAVE = _ACTION_PREFIX + "SAVE";
	static private final String _ACTION_CANCEL = _ACTION_PREFIX + "CANCEL";
	
	static private final String _EXTRA_FILENAME = _EXTRA_PREFIX + "FILENAME";
	static private final String _EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static private final String _EXTRA_FILES_RES_ID = _EXTRA_PREFIX + "FILES_RES_ID";
	static private final String _EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + "TITLES_RES_ID";
	static private final String _EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static private final String _EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static private final String _EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static private final String _EXTRA_STATUS = _EXTRA_PREFIX + "STATUS";
	static private final String _EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + "PLAYLIST_ID";

	static private final String _BROADCAST_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";

	static final String BROADCAST_PLAYLIST_LOADED = _BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = _BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = _BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = _BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = _BROADCAST_PREFIX + "ERROR";

	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Puts a max age of 0, which makes loadPlaylist skip the staleness check and read the file
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(_ACTION_LOAD, null, ctx, Audio551122_PlaylistManager.class);
		i.putExtra(_EXTRA_FILENAME, filename);
		i.putExtra(_EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns the status last persisted by saveStatus, or UNKNOWN if none was stored. The stored
	 * string must name a LoadStatus constant, because valueOf throws on any other name.
	 */
	static LoadStatus getStatus(ContextWrapper ctx) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences pm = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pm != null && pm.contains(KEY_STATUS)) {
			String statusName = pm.getString(KEY_STATUS, LoadStatus.UNKNOWN.name());
			status = LoadStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * This string begins both the action and the broadcast names built above.
	 */
	static public String getActionPrefix() {
		return PACKAGE_NAME + ".PlaylistManager.";
	}
	
	/**
	 * The static playlist is read as the template by expand and as the source by save.
	 * broadcastPlaylistLoaded and broadcastPlaylistExpanded also overwrite it.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == LoadStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		LoadStatus status = getStatus(ctx);
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		LoadStatus status = getStatus(ctx);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}

	private LocalBroadcastManager broadcaster;
	
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Set by a cancel intent on the main thread and read on the worker thread, which is why it is
	 * volatile.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist; 

	/**
	 * These hold whatever loader or expander is in flight, so the main thread can cancel it from
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio551122_PlaylistManager() {
		super("Audio551122_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while SAVING, so a save in progress is not marked cancelled when
		// the service is destroyed.
		if (status != LoadStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (_ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				
				String filename = intent.getStringExtra(_EXTRA_FILENAME);
				// The one-day default is used only if the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);				
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						broadcastPlaylistLoaded(filename, p);
					} else {
						// A null result means the file was stale, missing or unreadable. The
						// broadcast carries the reason as the status name, which stays LOADING if
						// the loader reported failure.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (_ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				
				// Takes a snapshot of the static field so the template cannot change while the
				// expansion runs.
				Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist != null) {
					Playlist p = null;
					String playlistId = templatePlaylist.id; 
					
					// Ids default to 0 when absent, and getStringArray then throws
					// Resources.NotFoundException, so the intent needs all four.
					int filesResId = intent.getIntExtra(_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(_EXTRA_FILENAME);

					boolean saveAfterExpanding = false;
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(_EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					} else if (templatePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Assigned to the field before expanding so a concurrent cancel can
							// reach it.
							expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = templatePlaylist.description;
								expander.imageUrl = templatePlaylist.imageUrl;
								expander.author = templatePlaylist.author;
								expander.link = templatePlaylist.link;
								p = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(LoadStatus.EXPANDED);
						// AudioService is told first; broadcastPlaylistExpanded then makes p the
						// current playlist before saving it.
						AudioService.onPlaylistExpanded(p);
						if (p != null) {
							broadcastPlaylistExpanded(p);
						}
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (_ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				String filename = intent.getStringExtra(_EXTRA_FILENAME);
				// Saves whatever playlist is current; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist p = getCurrentPlaylist();
				savePlaylist(p, filename);
			} else if (_ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the running work at once instead of waiting behind it.
			if (_ACTION_CANCEL.equals(action)) {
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
		
		// The superclass queues every intent, cancel included; onHandleIntent then ignores the
		// cancel.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist p = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is captured before open, so the file age is measured from the moment of
				// the request.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAgeMillisecs = now - loader.timestamp;
					// Example: with a max age of 86,400,000 and a file 90,000,000 ms old, the file
					// is STALE. A timestamp in the future gives a negative age, which also counts
					// as stale. A max age of 0 skips this test.
					if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
						// we read the cached copy - it was stale
						p = null;
						setStatus(LoadStatus.STALE);
					} else {
						// we have a good fresh playlist
						p = loader.readPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(p);							
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must precede the IOException one, since FileNotFoundException is a
				// subclass of it.
				p = null;
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				p = null;
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		boolean saved = false;
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			// Replaces the loader field, so a cancel now targets this save, which onDestroy leaves
			// running because the status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Covers a null playlist, a null or empty filename and an IOException: each ends as
		// ERROR_SAVING with an error broadcast.
		if (!saved) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field feeds the status extra of the broadcasts; the persisted copy serves getStatus.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// After a successful load, this playlist becomes the template for later expand and
			// save actions.
			currentPlaylist = playlist;
			i.putExtra(_EXTRA_FILENAME, filename);
			i.putExtra(_EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			i.putExtra(_EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(i);
		}
	}

	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(_EXTRA_STATUS, status.name());
		i.putExtra(_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(_EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
		
	/**
	 * Either identifier is optional: load errors pass a filename, while expand errors pass the
	 * playlist id or nothing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(_EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	/**
	 * commit writes synchronously on the worker thread, so the status is stored before the
	 * broadcast that follows setStatus.
	 */
	private void saveStatus(String key, LoadStatus status) {
		SharedPreferences pm = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pm != null) {
			SharedPreferences.Editor pmEditor = pm.edit();
			if (pmEditor != null) {
				pmEditor.putString(key, status.name());
				pmEditor.commit();
			}
		}
	}
}
