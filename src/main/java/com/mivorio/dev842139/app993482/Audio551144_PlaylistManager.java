/*
 * Runs playlist loading, expanding and saving on the IntentService's single worker thread, one
 * request at a time, and reports each outcome through local broadcasts. Each step records a
 * LoadStatus both in a volatile field and in private shared preferences, so the static is* helpers
 * can read progress from any component that has a ContextWrapper. The loaded or expanded playlist
 * is kept in a static field shared within the process, and EXPAND works on that field, so a
 * playlist must already be set, by a load or by setCurrentPlaylist, or the expand fails. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the loader and expander
 * that the worker thread checks.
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

public class Audio551144_PlaylistManager extends IntentService {
	
    // Actions this IntentService can perform
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app993482.Audio551144.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app993482.Audio551144.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app993482.Audio551144.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app993482.Audio551144.PlaylistManager.action.CANCEL";

    // Local broadcasts sent by this service
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev842139.app993482.Audio551144.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app993482.Audio551144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app993482.Audio551144.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev842139.app993482.Audio551144.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev842139.app993482.Audio551144.PlaylistManager.broadcast.ERROR";
    
    /**
     * Used only when a LOAD intent has no max-age extra; intents built by createLoadIntent carry
     * 0, so they accept a file of any age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 * 60 * 60 * 1000

	/**
	 * The last status set on this instance; setStatus mirrors it into preferences, and
	 * broadcastError and onDestroy read it, possibly from another thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset in this instance, so once set, a
	 * later LOAD reports CANCELLED_LOADING and an EXPAND returns early.
	 */
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;  // volatile here to support asynchronous cancel
    private volatile Playlist.PlaylistExpander expander;  // volatile here to support asynchronous cancel
	
	/**
	 * Assigned in onCreate, before any intent is handled; every broadcast goes through it and
	 * stays inside this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// Storing the playlist in a static, instead of in a preference, assumes that all the
	// Activities using the playlist are running in the same process.
	private static Playlist currentPlaylist;
	
	private static final String PREF_NAME = "com.mivorio.dev842139.app993482.Audio551144.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
    /**
     * The name passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audio551144_PlaylistManager() {
        super("Audio551144_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for startService; the zero max age makes loadFromFile skip
     * the age check.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio551144_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	/**
	 * These helpers read the persisted status, so they see the last value written by any instance,
	 * even after the service stops; a run that ended without writing a final status leaves LOADING
	 * or EXPANDING in place.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStoredStatus(wrapper) == LoadStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		LoadStatus storedStatus = getStoredStatus(wrapper);
		return storedStatus == LoadStatus.LOADING || storedStatus == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		LoadStatus storedStatus = getStoredStatus(wrapper);
		return storedStatus == LoadStatus.SAVING || storedStatus == LoadStatus.EXPANDING;
	}
	
    /**
     * Returns UNKNOWN when nothing was stored; Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a LoadStatus name.
     */
    static LoadStatus getStoredStatus(ContextWrapper wrapper) {
    	LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null) { 
			if (settings.contains(PREF_KEY_STATUS)) {
				result = LoadStatus.valueOf(settings.getString(PREF_KEY_STATUS, LoadStatus.UNKNOWN.name()));
			}
		}
		return result;
    }
	
	private void storeStatus(String key, LoadStatus value) {
		SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null) { 
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status can be read by another component
				// as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status before broadcastError, because that method copies the current status
	 * into the error broadcast.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		storeStatus(PREF_KEY_STATUS, this.status);
	}
	
	/**
	 * Returns the dotted prefix shared by this class's action and broadcast names; the extras use
	 * a different prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev842139.app993482.Audio551144.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Loads the playlist synchronously; a maximum age of zero or less accepts a file of any age.
	private Playlist loadFromFile(
		String filename, long maxAgeMilliSecs
	) {
		// Returns null on a missing, stale, failed or cancelled file; on a cancel or failure the
		// caller's LOADING status is left unchanged.
		Playlist result = null;
		// Kept in the field so onStartCommand and onDestroy can flag this loader as cancelled from
		// another thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open so the age is measured from the start of the load.
				long timeNow = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = timeNow - loader.timestamp;
					// Example: with a one-day limit, a file stamped 1000 ms ago has age 1000 and
					// is read; a timestamp in the future gives a negative age and counts as STALE.
					if (maxAgeMilliSecs <= 0L || (fileAge >= 0L && fileAge <= maxAgeMilliSecs)) {
						result = loader.readPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// Only a fresh read notifies AudioService; a stale file is not read at
						// all.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(LoadStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {		
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}	
		return result;
	}
	
    private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME", 
			fileName
		);
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
  	/**
  	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
  	 * without touching any file.
  	 */
  	private void savePlaylist(Playlist playlist, String fileName) {
  		if (playlist == null
  			|| fileName == null
  			|| "".equals(fileName)
  		) {
  	  		setStatus(LoadStatus.ERROR_SAVING);
  	  		broadcastError(fileName, null);
  		} else {
			setStatus(LoadStatus.SAVING);
			// Reuses the loader field so a cancel can reach the save; onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(LoadStatus.SAVED);
	    			broadcastSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
  		}
	}   

    @Override
    public void onCreate() {
    	super.onCreate();
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Flags any loader still pending or running unless it is saving, and cancels an active
	 * expander, before the superclass stops the worker.
	 */
	@Override
    public void onDestroy() {
		// A save in progress is not cancelled.
		if (status != LoadStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
    	super.onDestroy();
    }
    
  	private void broadcastError(String fileName, String playlistId) {
  		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(ACTION_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(
    		"com.mivorio.dev842139.app993482.PlaylistManager.extra.STATUS", 
    		status.name()
    	);
    	if (fileName != null) {
    		broadcastIntent.putExtra(
    			"com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME", 
    			fileName
    		);
    	}
        if (playlistId != null) {
        	broadcastIntent.putExtra(
	        	"com.mivorio.dev842139.app993482.PlaylistManager.extra.PLAYLIST_ID", 
	        	playlistId
	        );
        }
		broadcastManager.sendBroadcast(broadcastIntent);
  	}
  	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
	 * expander while the worker is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
	        stopSelf();
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Each branch sets an in-progress status first, so the static helpers report it while the work
     * runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) { 
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String fileName = intent.getStringExtra(
					"com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME"
				);
				final long maxAgeMilliSecs = intent.getLongExtra(
					"com.mivorio.dev842139.app993482.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					DEFAULT_MAX_AGE_MILLISECS // 1 day
				);
				// An empty or missing file name fails at once; the FILENAME extra is left out of
				// the error broadcast when it is null.
				if (fileName == null || "".equals(fileName) ) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadFromFile(fileName, maxAgeMilliSecs);
					// A cancel seen through the flag, the loader state or the expander state
					// reports CANCELLED_LOADING even when a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// A null result may mean NOT_FOUND, STALE, ERROR_LOADING, or LOADING after
						// a failed open; the STATUS extra tells receivers which.
						if (playlist == null) {
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			broadcastIntent.putExtra(
								"com.mivorio.dev842139.app993482.PlaylistManager.extra.STATUS", 
								status.name()
							);
				        	broadcastIntent.putExtra(
					        	"com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME", 
					        	fileName
					        );
				    		broadcastManager.sendBroadcast(broadcastIntent);
						} else {
				    		if (playlist != null) {
					    		final Intent broadcastIntent = new Intent();
					    		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    		// The static is set before sending, so receivers that call
					    		// getCurrentPlaylist get the new playlist.
					    		currentPlaylist = playlist;
					    		broadcastIntent.putExtra(
					    			"com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME", 
					    			fileName
					    		);
					        	broadcastIntent.putExtra(
						        	"com.mivorio.dev842139.app993482.PlaylistManager.extra.PLAYLIST_ID", 
						        	playlist.id
						        );
					    		broadcastManager.sendBroadcast(broadcastIntent);
				    		}
						}
					} else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				
				// Expands the current playlist with the track arrays from the app's resources.
				Playlist playlist = currentPlaylist;
				final String playlistId;
				final int filePathsResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;    			
				final String saveFilename;
				final boolean savePlaylist;
				Playlist result = null;
				
		    	if (playlist != null) {
					playlistId = playlist.id;
					filePathsResId = intent.getIntExtra(
						"com.mivorio.dev842139.app993482.PlaylistManager.extra.FILES_RES_ID",
						0
					);
					titlesResId = intent.getIntExtra(
						"com.mivorio.dev842139.app993482.PlaylistManager.extra.TITLES_RES_ID",
						0
					);
					descriptionsResId = intent.getIntExtra(
						"com.mivorio.dev842139.app993482.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0
					);
					trackTypesResId = intent.getIntExtra(
						"com.mivorio.dev842139.app993482.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0
					);
					saveFilename = intent.getStringExtra(
						"com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME"
					);
					// Example: a SAVE_AFTER_EXPANDING of true with an empty name gives false; a
					// missing name is null, passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					savePlaylist = !"".equals(saveFilename) ? 
						intent.getBooleanExtra(
							"com.mivorio.dev842139.app993482.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
							false
						) : false;
					
					// A cancel that arrived before expansion starts ends the request here with no
					// result.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
							// Stored in the field so a cancel can interrupt it; the title, author,
							// description and image URL are copied from the current playlist onto
							// the expanded one.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] filePaths = resources.getStringArray(filePathsResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								// The four arrays come from the resource ids in the intent's
								// extras, each defaulting to 0 when the extra is absent.
								result = expander.expand(
									filePaths, titles, descriptions, trackTypes
								).build();
							}
							}
						}
					}
					// A cancel during expansion wins over any result that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (result != null) {
							setStatus(LoadStatus.EXPANDED);
							// AudioService is told before the static is replaced and the EXPANDED
							// broadcast is sent.
							AudioService.onPlaylistExpanded(result);
							if (result != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
					        	broadcastIntent.putExtra(
						        	"com.mivorio.dev842139.app993482.PlaylistManager.extra.PLAYLIST_ID", 
						        	result.id
						        );
								broadcastManager.sendBroadcast(broadcastIntent);
							}
				    		// The optional save runs after the EXPANDED broadcast and sends its
				    		// own SAVED or error broadcast, moving the status to SAVING and then
				    		// SAVED or ERROR_SAVING.
				    		if (savePlaylist) {
				    			savePlaylist(result, saveFilename);
				    		}
						} else {
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
		    	} else {
		    		// With no current playlist there is neither a file name nor an id to report.
		    		setStatus(LoadStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// Saves whatever playlist is current when the request runs; a null one is reported
				// as ERROR_SAVING by savePlaylist.
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(
					"com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME"
				);
    			savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
}
