/*
 * Shows a fixed track list, plays it through the bound AudioService and keeps each row's cache
 * state in step with AudioCacheService. The playlist is either built directly from the
 * R.array.Audio551145_* resources or, when some entry is expandable, loaded or expanded by the
 * Audio551145_PlaylistManager service. That service's results come back as local broadcasts to
 * PlaylistManagerReceiver, which pushes the list into the adapter and the audio service. onStart
 * binds both services and registers four receivers, onStop undoes each of these, and
 * AudioServiceReceiver acts only while the service holds a playlist with this screen's id. Shuffle
 * and repeat modes live in shared preferences and are copied into both the local and the service
 * playlist. Setting a track as a ringtone, notification or alarm sound passes a write-settings
 * step and a storage-permission step, parked in pendingRingtoneType and pendingRingtonePosition,
 * before SetRingtoneService is started.
 */
package com.mivorio.dev842139.app993482;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev842139.app993482.AudioService.PlaybackState;
import com.mivorio.dev842139.app993482.CacheItem.CacheState;
import com.mivorio.dev842139.app993482.Playlist.AdvanceReason;
import com.mivorio.dev842139.app993482.Playlist.ExpandMode;
import com.mivorio.dev842139.app993482.Playlist.RepeatMode;
import com.mivorio.dev842139.app993482.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio551145 
	extends MivorioActivity 
	implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

	private static boolean enabled = true;
	/**
	 * One checker instance is shared by every instance of this activity; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
    /** The broadcast manager. */
	private LocalBroadcastManager broadcastManager;
	
	/** Recycler view */
	protected RecyclerView recyclerView;
	
	/** Layout manager */
	protected LinearLayoutManager layoutManager;
	
	/** The now playing track title. */
    private TextView titleView;
    
    /**
     * The last text passed to setTrackTitle. It is saved as "StatusText" so onCreate can restore
     * it after a configuration change. The playback receivers compare it with the no_track
     * placeholder to decide whether to blank the title.
     */
    private String statusText;

    /** Indicates that the app is waiting for the audio service to bind to it.*/
    private boolean serviceStarting;
    
    /** Indicates that the app is bound to the audio service.*/
    private boolean serviceBound;
	
    /** Indicates that the app is bound to the audio cache service.*/
    private boolean cacheBound;
	
    
	/**
     * A Runnable that updates the SeekBar progress once per second.
     */
    private Runnable progressUpdater = new Runnable() {
		
        // Polls the service once and reposts itself after 1000 ms only while the service reports
        // playing, so a pause or stop ends the loop by itself. Nothing happens if either the
        // service or the seek bar is missing, and then no repost is scheduled either.
        public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					
					// A position of -1 means the service has no usable position, so the time label
					// falls back to "0:00".
					if (progress != -1){
						seekBar.setProgress(progress);
				    	setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
				    	setCurrentTime("0:00");
					}
					// The runnable is posted on the seek bar's own queue, so it is tied to that
					// view and stops being rescheduled once playback is not running.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}        
			}
        }
	};
	
    // Controllers
    
    /** The current seek bar that we poll to update the progress.*/
    private SeekBar seekBar;

    /** The play button.*/
    private ImageButton playButton;

    /** The pause button.*/
    private ImageButton pauseButton;

    /** The track position (time) indicator. */
    private TextView currentTimeView;

    /** The total track duration indicator.*/
    private TextView totalTimeView;


    // Music player service object
    private AudioService audioService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null, so a
     * second onStart never registers a duplicate.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Starts as STREAM but is overwritten in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
    
    /**
     * True when at least one track resource is expandable. onStop then saves the playlist and
     * onRestart reloads or re-expands it. The value is saved across configuration changes because
     * onCreate skips the check while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once both the playlist and the service are ready;
     * setupRecyclerAdapter and onServiceConnected consume and clear it.
     */
    private boolean pendingPlaylistRefresh;
	
    /**
     * ARGB defaults: white with alpha 0xdf (223 of 255). applyColorTheme replaces both values.
     */
    private int toolbarColor = 0xdfffffff;
    private int controlColor = 0xdfffffff;
    /**
     * Current phase of the pause blink, flipped by each blinker tick.
     */
    private boolean blinkVisible;
    private final Handler handler = new Handler();

	// Blinks the time indicator in pause mode
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
        	if (currentTimeView != null) {
            	currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
    			// Flips the phase so the next tick does the opposite, giving an on/off/on
    			// sequence.
    			blinkVisible = blinkVisible ? false : true;
        	}
        }
	});
    
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once a playlist and the service are both present.
     */
    private int pendingAutoPlayTrack = -1;
    
    /**
     * Flags gating the per-track ringtone, notification, alarm and share entries in the context
     * menu and their handlers. showShareAction decides whether the toolbar share item is kept.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    
	/**
	 * Background color of the music controls, set from onToolbarSwatchReady when the swatch is not
	 * -1.
	 */
	private int swatchColor;
    /**
     * -1 means not yet resolved; onCreate then fills it from AppUtils.getAccentColor.
     */
    int accentColor = -1;
	
	private Playlist playlist;
	
	/**
	 * True while the track-info dialog (id 2) is showing. It is saved across configuration changes
	 * and cleared by the dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Set when the refresh animation is asked for before the options menu exists;
	 * onCreateOptionsMenu then starts it once refreshItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh menu item, whose expanded action view serves as the busy indicator; null when
	 * the menu has no refresh item.
	 */
	private MenuItem refreshItem;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2. showTrackInfo fills them and onSaveInstanceState/onCreate carry
	 * them across recreation; an empty or null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The ringtone request waiting on a permission step; -1 in both fields means none. The type is
	 * 1, 2 or 3 as decoded by setRingtoneWithPermission and onRequestPermissionsResult.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtonePosition = -1;
	//
	// Methods
	//
		
	private void setRingtoneWithPermission(int type, int position) {
		// The values are stored first because the confirm dialog, the permission result and
		// onActivityResult all read them back after this method has returned.
		pendingRingtoneType = type;
		pendingRingtonePosition = position;
		// Without storage permission the request goes asynchronous and finishes in
		// onRequestPermissionsResult; with it, the ringtone is set immediately below.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

		        // Show an explanation to the user; the permission is requested
		        // again once the user confirms.
		    	showConfirmDialog(getString(R.string.file_save_permission_request), 
		    	    new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
				        	switch (which){
				        	case DialogInterface.BUTTON_POSITIVE:
							    // The pending type doubles as the permission request code, so
							    // onRequestPermissionsResult can tell ringtone (1), notification
							    // (2) and alarm (3) apart.
							    ActivityCompat.requestPermissions(Audio551145.this,
							            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							            pendingRingtoneType);
				        		break;
				        	case DialogInterface.BUTTON_NEGATIVE:
				        		// Cancel, and any other button, drops the pending request so a
				        		// later permission result cannot act on it.
				        		pendingRingtoneType = -1;
				        		pendingRingtonePosition = -1;
				        		return;
				        	default:
				        		pendingRingtoneType = -1;
				        		pendingRingtonePosition = -1;
				        		return;
				        	}
						}
					},
					new DialogInterface.OnCancelListener() {
						// Dismissing the dialog without a button also forgets the request.
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingRingtonePosition = -1;
						}
				});
		    } else {
		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                type);

		        // The request code is the ringtone request type; the callback
		        // method gets the result of the request.
		    }
		} else {
			// Codes 1 and 2 equal RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION, and callers
			// pass 3 for the alarm, so this maps the code onto the RingtoneManager type. Other
			// values do nothing.
			switch (type){
			case 1: setRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setRingtone(position, RingtoneManager.TYPE_ALARM); break;
			default:break;
			}
			// The request is finished here, so the pending fields are reset just as after a
			// permission result.
			pendingRingtoneType = -1;
			pendingRingtonePosition = -1;
		}		
	}
	
	/**
	 * Checks run in a fixed order, each ending with a toast: external storage mounted, playlist
	 * present, position valid, item not a live stream, and a ringtone only on a device with
	 * telephony. The work is then handed to SetRingtoneService with the item, the playlist folder
	 * and the RingtoneManager type. The type must be one of the three RingtoneManager types named
	 * in getRingtoneTypeName, which throws for any other value in the toast paths.
	 */
	private void setRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					// A live stream cannot be stored as a sound file, so it is refused before any
					// service work.
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}
					// hasTelephony counts a missing TelephonyManager as telephony, so only a known
					// non-phone device is refused here.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The playlist folder is sent along because the item's url may be relative to
					// it.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev842139.app993482.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev842139.app993482.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev842139.app993482.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
			Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Builds the "title (artist, album, year) url" text and wraps it in R.string.listening_to.
	 * Missing parts and their commas are left out. For example, title "Song", artist "A", no
	 * album, year "1999" and url "u" give "Song (A, 1999) u". With no title the text is just the
	 * url, and with neither it is empty inside the wrapper.
	 */
	private String buildNowPlayingText(AudioItem item) {
    	// %t (%n, %l, %y) %u
		String text = "";
		if (item != null){
			String title = item.title;
			if (title != null && title.length() > 0){
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesised part is added only when at least one of artist, album or year
				// is present, so "Song" alone stays "Song".
				if (hasArtist || hasAlbum || hasYear) {
					text += title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
							if (hasYear) {
								text += ", " + year;
							}
						} else {
							if (hasYear) {
								text += ", " + year;
							}
						}
					} else {
						if (hasAlbum) {
							text += album;
							if (hasYear) {
								text += ", " + year;
							}
						} else {
							if (hasYear) {
								text += year;
							}
						}
					}
					text += ")";
				} else {
					text = title;
				}
				// The url is appended after a space whenever the item reports one, even when a
				// title was shown.
				if (item.hasUrl()) {
					if (text.length() > 0){
						text += " ";
					}
					text += item.url;
				}
			} else {
				// With no title, only a non-empty url is used; otherwise the text stays empty.
				String url= item.url;
				if (url != null && url.length() > 0){
					text = item.url;
				}
			}
		}
		
        // Always passes through the listening_to format, so the result is never empty even when
        // text is.
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The age limit in
     * milliseconds is passed through, and 0 is what onCreate sends while track info is pending.
     * The outcome arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.action.LOAD",
			null, this, Audio551145_PlaylistManager.class);
		String filename = "Audio551145_playlist.json"; 
		intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}    

	/** The track-info load has ended: no task is pending. */
	void clearTrackInfoState() {
		loadTask = null;
	}

	/** Dialog 2 opens at its top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/** No item waits for its track info. */
	void clearPendingRequest() {
		pendingItem = null;
	}

	/**
	 * Receives a finished track-info lookup and shows it in dialog 2. The lookup bookkeeping is
	 * cleared at once, and the dialog work is posted to the activity's handler, which belongs to
	 * the thread that created the activity.
	 */
	void showTrackInfo(AudioItem item, LoadResult result){
		loadTask = null;
		pendingItem = null;

		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				// Dismisses the "getting track info" progress dialog (id 3) before the result
				// dialog appears.
				removeDialog(3);
		        String desc = null;
		        // A null result, or the shared empty result object, leaves only the item's title
		        // and an empty details block, which hides that section.
		        if (result == null || result == LoadResult.empty()){
		        	trackInfoTitle = item.title;
		        	desc = "";
		        } else {
		        	// The details lines are joined with the platform line separator; a non-empty
		        	// song title is appended to the item title after two of them.
		        	String tab = System.getProperty("line.separator");
		        	trackInfoTitle = item.title;
		        	if (result.getSongTitle().length() > 0){
		        		trackInfoTitle += tab + tab + result.getSongTitle();
		        	}
		        	// Builds five lines: online or offline depending on a non-zero streamStatus,
		        	// current and unique listeners, peak listeners, max listeners and bitrate.
		        	desc = 
		        		getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + tab +
		        		getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + tab +
		        		getString(R.string.metadata_peak_listeners, result.peakListeners) + tab +
		        		getString(R.string.metadata_max_listeners, result.maxListeners) + tab +
		        		getString(R.string.metadata_bitrate, result.bitrate);
		        }	 
	        	trackInfoShoutcast = desc;
	        	// Artist, album and year are cleared, so onPrepareDialog hides those three
	        	// sections for every result shown this way.
	        	trackInfoArtist = "";
	        	trackInfoAlbum = "";
	        	trackInfoYear = "";
	        	trackInfoDescription = item.description;
	        	// A fresh result always opens scrolled to the top.
	        	trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(item.url);
			}
		});
	}
	
	/**
	 * SHUFFLE keeps the current drawable and tints it with toolbarColor; SEQUENTIAL and any other
	 * mode set the plain shuffle icon tinted with controlColor.
	 */
	private void updateShuffleIndicator(ShuffleMode playlistMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null){
			int color = toolbarColor;
			switch (playlistMode){
			case SHUFFLE:
				color = toolbarColor;
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = controlColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = controlColor;
				shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * ALL_TRACKS and ONE_TRACK end tinted with toolbarColor, and ONE_TRACK also switches to the
	 * repeat-one icon. OFF and any other value use the plain repeat icon with controlColor.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null){
			int color = 0xff000000;
			switch (repeatMode){
			case ALL_TRACKS:
	            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            color = toolbarColor;
	            repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	            break;
			case ONE_TRACK:
	            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	            color = toolbarColor;
	            break;
			case OFF:
	            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            color = controlColor;
	            break;
			default:
	            repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            color = controlColor;
	            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
            }
			// The SRC_IN filter applied here is the last one set, so it decides the final tint of
			// the three named cases.
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Used when the app may not yet modify system settings. The request is parked, and on OK the
	 * system write-settings screen for this package is opened with request code 50.
	 * onActivityResult then resumes the request if permission was granted.
	 */
	private void requestSettingsPermission(int type, int position) {
		pendingRingtoneType = type;
		pendingRingtonePosition = position;		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
		        	switch (which){
		        	case DialogInterface.BUTTON_POSITIVE:
		    			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev842139.app993482"));
						// Request code 50 is the one onActivityResult checks to resume the parked
						// ringtone request.
						startActivityForResult(intent, 50);  	    			
		        		break;
		        	// Declining clears the parked request, so onActivityResult finds nothing to
		        	// resume.
		        	case DialogInterface.BUTTON_NEGATIVE:
		        		pendingRingtoneType = -1;
		        		pendingRingtonePosition = -1;
		        		return;
		        	default:
		        		pendingRingtoneType = -1;
		        		pendingRingtonePosition = -1;
		        		return;
		        	}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingRingtonePosition = -1;
				}
		});
	}

	/**
	 * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
	 * and the "REPEAT_MODE" preference, which getRepeatMode reads first. A null or empty message
	 * shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null){
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null){
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
        if (prefs != null){
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null){
	        	// Stored by enum name, so RepeatMode.valueOf in getStoredRepeatMode can read it
	        	// back; renaming an enum constant would make old stored values fail there.
	        	editor.putString("REPEAT_MODE", repeatMode.name());
	        	editor.commit();
	        }
        }
		if (message != null && message.length() > 0){
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to the local and service playlists, the indicator, the list and the
	 * "PLAYLIST_MODE" preference. A SHUFFLE mode reshuffles the local list at once.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null){
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE){
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service list is reshuffled only when it is not already in the same order as the
			// local list, so a list just shuffled above is not shuffled a second time. With no
			// local playlist it is always reshuffled.
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)){
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// The list is redrawn because the row order may have changed.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		SharedPreferences prefs = getPrefs();
        if (prefs != null){
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null){
	        	editor.putString("PLAYLIST_MODE", mode.name());
	        	editor.commit();
	        }
        }
		if (message != null && message.length() > 0){
			showToast(message);
		}
	}

	
	/**
	 * The same listener serves both buttons, so it must switch on which (BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE). Back or outside-touch dismissal reaches only cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, 
	DialogInterface.OnCancelListener cancelListener) {  
	     new android.support.v7.app.AlertDialog.Builder(this)
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok, listener)
		    .setNegativeButton(android.R.string.cancel, listener)
		    .setOnCancelListener(cancelListener)
		    .create()
		    .show();
	 }

	/**
	 * Updates the play and pause buttons
	 * @param playing Indicates that the current playlist is playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only when the service is playing and its playlist is this
		// screen's, so playback of another list leaves the play button visible here.
		playing = playing && isPlayingPlaylist();
		// The buttons are looked up lazily because onStop and other paths may run before the view
		// exists.
		if (playButton == null){
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null){
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * True for a non-null url that differs from lastBadHtml. onPrepareDialog uses this to skip
	 * fetching a url already recorded there.
	 */
	private boolean isNewHtml(String html){
		return html != null && !html.equals(lastBadHtml);    
	}

    /**
     * The view is cached after the first successful lookup; onStop clears only titleView and
     * seekBar, not this one.
     */
    private void setCurrentTime(String text) {
    	if (currentTimeView == null){
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null){
    		currentTimeView.setText(text);
    	}
    }

	private void setTotalTime(String text) {
    	if (totalTimeView == null){
    		totalTimeView = (TextView) findViewById(R.id.time_total);
		}
    	if (totalTimeView != null){
    		totalTimeView.setText(text);
    	}
    }
	
	/**
	 * Records the text in statusText even when no title view can be found, so it is still saved
	 * and compared later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
    	if (titleView == null){
    		titleView = (TextView) findViewById(R.id.track_title);
		}
    	if (titleView != null){
    		titleView.setText(text);
    	}
    }

	/**
	 * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0){
			if (toast == null){
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null){
				toast.setText(message);
				toast.show();
			}
		}
	}
	    
	/**
	 * Resolves toolbarColor and controlColor and tints every control. A toolbarPrimaryColor of -1
	 * means take the foreground color of the toolbar_theme attribute, and toolbarColor keeps its
	 * old value if that theme is 0. controlColor starts as toolbarColor and becomes the theme's
	 * secondary foreground when the theme resolves. Play, pause, prev, next and both time labels
	 * use toolbarColor; the shuffle and repeat indicators use controlColor.
	 */
	private void applyColorTheme(int toolbarPrimaryColor) {
        
		if (toolbarPrimaryColor == -1){
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	        if (theme != 0){
				toolbarPrimaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
				toolbarColor = toolbarPrimaryColor;
	        }
		} else {
			toolbarColor = toolbarPrimaryColor;
		}

		// Reset first so controlColor falls back to toolbarColor when the toolbar theme cannot be
		// resolved.
		controlColor = toolbarColor;
		
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0){
            controlColor = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);
        }
        
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null){
	        play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null){
	        pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView track_title = (TextView)findViewById(R.id.track_title);
        if (track_title != null){
			track_title.setTextColor(toolbarColor);
        }
        
        TextView time_current = (TextView)findViewById(R.id.time_current);
        if (time_current != null){
			time_current.setTextColor(toolbarColor);
        }
        
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null){
	        prev.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null){
	        next.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null){
            shuffleIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null){
            repeatIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time_total = (TextView)findViewById(R.id.time_total);
        if (time_total != null){
			time_total.setTextColor(toolbarColor);
        }
	}

	/**
	 * Private preference file holding the REPEAT_MODE and PLAYLIST_MODE strings, separate from
	 * getPreferences used for the list position.
	 */
	private SharedPreferences getPrefs(){
        return getSharedPreferences("com.mivorio.dev842139.app993482.AudioActivity",  
        	Context.MODE_PRIVATE);
	}
	
	/**
	 * Defaults to OFF when nothing was stored. RepeatMode.valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	private RepeatMode getStoredRepeatMode(){
        SharedPreferences prefs = getPrefs();
        RepeatMode playlistRepeat = prefs != null ? 
    		RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) :
    		null;
        return playlistRepeat;
	}
	
	/**
	 * The stored mode wins. The playlist, then the service and finally OFF are used only when
	 * getStoredRepeatMode returns null, that is when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode(){
		RepeatMode playlistRepeat = getStoredRepeatMode();
        if (playlistRepeat == null){
			if (playlist != null){
				playlistRepeat = playlist.repeatMode;
			} else if (audioService != null) {
				playlistRepeat = audioService.getRepeatMode();
			} else {
				playlistRepeat = RepeatMode.OFF; 
			}
        }
        return playlistRepeat;
	}
	
	/**
	 * Defaults to SEQUENTIAL when nothing was stored; valueOf throws on an unknown name.
	 */
	private ShuffleMode getStoredShuffleMode(){
        SharedPreferences prefs = getPrefs();
        ShuffleMode playlistMode = prefs != null ? 
    		ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) :
    		null;
        return playlistMode;
	}

	/**
	 * Same precedence as getRepeatMode: preference first, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode(){
		ShuffleMode playlistMode = getStoredShuffleMode();

        if (playlistMode == null){
			if (playlist != null){
	        	playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
	            playlistMode = ShuffleMode.SEQUENTIAL; 
			}
        }
        return playlistMode;
	}
    
	
    /**
     * Returns "audio_event".
     */
    private static String getEventName() { 
   		return "Audio".toLowerCase() + "_event";
   	}
	
	
	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private  String getRingtoneTypeName(int type) {
		switch (type){
		case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	/**
	 * Before Android M there is no runtime write-settings permission, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
    }
	
	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means the device cannot
	 * ring.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Builds an empty playlist from builder settings (name, AUTOMATIC expansion, current shuffle
	 * and repeat modes, owner class) and hands it over through
	 * Audio551145_PlaylistManager.setCurrentPlaylist. The service then fills it from the four
	 * resource arrays and saves it to the json file. The answer arrives as PLAYLIST_EXPANDED or
	 * ERROR, both of which stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio551145_PlaylistManager.class);
		boolean saveAfterExpanding = true;
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio551145/playlist_7";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		// The playlist travels through this static setter, not the intent, so it must be set
		// before startService.
		Audio551145_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551145_track_files);
		intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551145_track_titles);
		intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551145_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551145_track_types);
		String filename = "Audio551145_playlist.json"; 
		intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
		startService(intent);
		startRefreshAnimation();
	}

	
    /**
     * If the menu has not been created yet, refreshItem is null and the request is parked in
     * startProgressWhenReady for onCreateOptionsMenu to honour.
     */
    private void startRefreshAnimation(){
    	boolean waiting;
    	if (refreshItem != null){
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			waiting = false;
    	} else {
    		waiting = true;
    	}
    	startProgressWhenReady = waiting;
    }

    /**
     * Also clears the parked request, so a later onCreateOptionsMenu does not restart the
     * animation.
     */
    private void stopRefreshAnimation(){
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    	}
    	startProgressWhenReady = false;
    }

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. When this
	 * screen's playlist is not the one in the service, everything is reset to an idle "0:00 / no
	 * track" state.
	 */
	private void updateNowPlayingUi() {
		// Looked up every call, since onStop nulls the field and the layout may have been
		// recreated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()){
					// The bar's range is the track duration, so the progress values set below are
					// positions on the same scale.
					seekBar.setMax(audioService.getDuration());

					// Update the title if it is missing or shows the placeholder
					if (titleView == null || statusText == null || 
						statusText.equals(getString(R.string.no_track))){
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int progress = audioService.getPosition();
					String text;
					if (progress != -1){
						seekBar.setProgress(progress);
						text = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);
					int total = audioService.getDuration();
					text = total != -1 ? 
						TimeFormatter.format(total) : 
						"0:00";
					setTotalTime(text);
					// Starts the once-per-second progress loop; progressUpdater reposts itself
					// only while playing.
					if (audioService.isPlaying()) {
						// If playing, keep the progress views updated
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// A bound service with no track leaves the bar at the start.
					seekBar.setProgress(0);
				}
			
				/**
				 * Connects the progress change listener.
				 */
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only seek when the user moved the bar
						if (fromUser){
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
		
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
		
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
				});
				// Reached only when the service is bound, so its isPlaying decides between the
				// pause and play button.
				updatePlayPauseButtons(audioService != null && audioService.isPlaying());
				return;
			}
			// Idle branch: no service, or the service is playing another playlist.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			
	    	// The list is redrawn so row states that depended on playback are refreshed.
	    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    	if (adapter != null) {
	    		adapter.notifyDataSetChanged();
	    	}
		}
	}
	
	/**
	 * Installs the current playlist into the list, creating the adapter on first use and otherwise
	 * swapping its playlist. It then restores the scroll position, starts a cache sync and honours
	 * any pending autoplay or refresh once both the playlist and the service exist.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView == null){
			return;
		}
		if (recyclerView.getAdapter() == null){
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551145));
		} else {
			 TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			 if (adapter != null){
				adapter.setPlaylist(playlist);
			 }
		}
		restoreListScroll();
		syncCache();
		if (playlist != null && audioService != null) {
			// An autoplay request from the intent takes precedence over a plain refresh, and
			// either way both flags are cleared so they run once.
			if (pendingAutoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist()); 
				// Playback is started only when the service is preparing, or is paused on a
				// different playlist. A service already playing is never interrupted, and a paused
				// service on the same list is left paused.
				if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
				pendingPlaylistRefresh = false;
			} else if (pendingPlaylistRefresh) {
				boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist()); 
				// Same rule as the autoplay case, but starting at track 0.
				if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * The playlist is handed to the manager through the static setter before the SAVE action
	 * starts; it is written to the same json file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.action.SAVE", 
				null, this, Audio551145_PlaylistManager.class);
		String filename = "Audio551145_playlist.json"; 
		intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME", filename);
		Audio551145_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Restores the list scroll position.
	 */
	private void restoreListScroll() {
        // Uses the activity's own getPreferences file, not getPrefs; "listIndex" is written by
        // saveListState.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
	        int index = pref.getInt("listIndex", 0);
	        if (layoutManager != null){
		        layoutManager.scrollToPosition(index);
	        }
        }
	}

	/**
	 * Remembers the first fully visible row, or 0 when none is fully visible (-1 from the layout
	 * manager). With a playlist it also stores its playback state name and current index.
	 */
	private void saveListState() {
		if (layoutManager != null){
			// Save the scroll position
			int value = layoutManager.findFirstCompletelyVisibleItemPosition();
			int index = value != -1 ? value : 0;
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Save the playback state and position
						editor.putString("playerState", playlist.playbackState.name()); 
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	    
	/**
	 * Does nothing when the time label was never looked up; otherwise stops the blinker and leaves
	 * the label visible.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();		
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the service is bound, a playlist is loaded and the service's playlist has the
	 * same id. Most playback UI updates are gated on this.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && 
			playlist != null && 
			playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track
	 * when the service is already playing an equivalent playlist.
	 */
	private void updateServicePlaylist(Playlist playlist) {
		// Hands a newly loaded playlist to the service while keeping the track being played. The
		// method returns early without replacing anything when the service holds a different list
		// whose id differs from the new one. The playback state is copied from the service before
		// the new list replaces the service's.
		if (audioService != null && playlist != null){
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null){
				Playlist.clearPending();
				// Compared with the field this.playlist, not the parameter; when the service
				// already holds an equal list, the index search is skipped.
				if (!servicePlaylist.isEqualTo(this.playlist)){
					// A service list with another id belongs to some other screen, so it is left
					// untouched.
					if (!servicePlaylist.hasSameId(playlist)){
						return;
					}
					// The service's index is trusted only if the new list's item at that index is
					// still the one being played. Otherwise the item is searched in the new list,
					// first by item and then by URL. For example, if "b.mp3" moves from index 4 to 5
					// after a reload, indexOf finds 5.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameTrack(playlist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioTrack = audioService.getCurrentItem();
						if (audioTrack != null){
							trackIndex = playlist.indexOf(audioTrack);
							if (trackIndex == -1){
								trackIndex = playlist.indexOfUrl(audioTrack.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1, or one the new list does not contain, leaves the new list's
					// current index unchanged.
					if (playlist.isValidIndex(trackIndex)){
						playlist.setCurrentIndex(trackIndex);
					}
				}
				// Keeps the list's playback state in step with the service so saveListState stores
				// the real state.
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			// The service's trackIndex is reset to 0 whenever a playlist is handed over, as in
			// playTrack and onClick.
			audioService.trackIndex = 0;
		}
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Runs when the bind from onStart or playTrack completes. It refreshes the UI, restarts
		// the pause blink if this list is paused, reconciles the two playlists and then honours a
		// pending autoplay or refresh. Finally both mode indicators are redrawn from the stored
		// modes.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// get a service reference from the binder.  
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			
			// Runs before the playlists are reconciled, so it reflects whatever list the service
			// held at bind time.
			updateNowPlayingUi();
			if (audioService != null) {
				boolean playingPlaylist = isPlayingPlaylist(); 
				if (playingPlaylist) {
					if (audioService.getState() == PlaybackState.Paused){
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null){
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list with the same id replaces the local one, so both sides
				// then share that instance. A non-empty list with another id is left alone, and an
				// empty or missing one receives the local list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.hasSameId(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setStopAfterCurrent(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null){
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setStopAfterCurrent(false);
				}
				// Unlike setupRecyclerAdapter, the pending track is played here unconditionally,
				// even when the service was already playing.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					pendingPlaylistRefresh = false;
				} else if (pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag changes; audioService keeps its reference until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Makes the track at position current, hands the list to the service and sends a play intent
	 * with TRACK_INDEX. The item is taken from the adapter, so nothing happens when the adapter or
	 * its item at that position is missing. If the service is not bound yet, the same intent is
	 * used to bind and serviceStarting is set so onStop will unbind.
	 */
	private void playTrack(int position) {
		if (playlist != null){
			playlist.setCurrentIndex(position);
		}
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item == null){
			return;
		}
		if (audioService != null){
			// The service receives the whole list, so next/previous in the service follow this
			// screen's order.
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setStopAfterCurrent(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev842139.app993482.extra.TRACK_INDEX", position);
			startService(intent);
			// Remove the title.  It should be replaced quickly when the intent is processed
			titleView = null;
        	// Without a binding, onServiceConnected refreshes the UI later; with one, it is
        	// refreshed at once.
        	if (!serviceBound){
                // Service is not bound, so bind to initiate playback.
	    		serviceStarting = true;
	            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE); 
        	} else {
        		updateNowPlayingUi();
        	}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Merges the shared "audio_cache.dat" into the service and then switches to this screen's
		// "Audio551145_cache.dat". This order means entries from the shared file appear in the
		// per-screen cache before the first sync.
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// get a service reference from the binder.  
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.mergeCache("audio_cache.dat");
			cacheService.switchCache("Audio551145_cache.dat");
			// The first sync runs only now, since the sync task does nothing without cacheService.
			syncCache();
		}

		public void onServiceDisconnected(ComponentName className) {
			// The session is dropped with the binding; cacheService itself is cleared only in
			// onStop.
			cacheBound = false;
			cacheSession = null;
		}
	};

	/** Receives playback broadcasts from the audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
	   
	   /**
	    * Translates playback broadcasts into UI updates. STATE_CHANGED drives the buttons, title,
	    * seek bar and blink and then redraws the list; POSITION_CHANGED moves the seek bar;
	    * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the title.
	    */
	   @Override public void onReceive(Context context, Intent intent) {
		   String value;
		   PlaybackState playbackState;
		   String name = intent.getAction();
			// The check comes before the action is inspected, so broadcasts of every kind, errors
			// included, are dropped while the service plays another screen's list.
			if (!isPlayingPlaylist()){
				// Our playlist is not playing, so ignore the broadcasts
				return;
			}
		   if ("com.mivorio.dev842139.app993482.broadcast.STATE_CHANGED".equals(name)){
			    value = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.STATE");
			    intent.getIntExtra("com.mivorio.dev842139.app993482.extra.PLAYER_TYPE", 0);
			    // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws on
			    // a null or unknown name.
			    playbackState = PlaybackState.valueOf(value);
			    switch (playbackState){
				// A new track is starting, so the title is refreshed, the pause button shown and
				// the time reset to the start.
				case Preparing:
					if (audioService != null){
						setTrackTitle(audioService.getNowPlayingText());
					}
				    updatePlayPauseButtons(true);
				    stopBlinking();
					if (seekBar != null){
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
				    break;
					
				// The seek bar may have been nulled by onStop, so it is looked up again before
				// being reset.
				case Stopped: 
					if (seekBar == null){
		                seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null){
						seekBar.setProgress(0);
					}
				    setCurrentTime("0:00");
				    updatePlayPauseButtons(false);
				    stopBlinking();
				    // A real title is blanked on stop, while the no_track placeholder is left as
				    // it is.
				    if (statusText != null && !statusText.equals(getString(R.string.no_track))){
				    	setTrackTitle("");
				    }
				    break;
					
				// A full refresh restarts the once-per-second progress loop.
				case Playing: 
					updateNowPlayingUi();
				    updatePlayPauseButtons(true);
				    stopBlinking();
				    break;
					
				// Pausing starts the blink on the time label; Preparing, Stopped and Playing stop
				// it.
				case Paused: 
				    updatePlayPauseButtons(false);
					if (blinker != null){
						blinker.start();
					}
					break;
					
				default: 
					break;
				}
				// Rows are redrawn after every state change so the list shows the new state.
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null){
					recyclerAdapter.notifyDataSetChanged();
				}  
		   } else if ("com.mivorio.dev842139.app993482.broadcast.POSITION_CHANGED".equals(name)){
			    // The SEEK_POSITION extra defaults to 0 when absent.
			    if (seekBar != null){
			    	int position = intent.getIntExtra("com.mivorio.dev842139.app993482.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
				    setCurrentTime(TimeFormatter.format(position));
			    }
		   } else if ("com.mivorio.dev842139.app993482.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(name)){
			   String text = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. A non-empty text arriving while the service
				// is stopped blanks the title instead, unless the placeholder is currently shown,
				// in which case the new text is used.
				if (text == null || text.length() == 0){
					text = getString(R.string.no_track);
				} else if (audioService != null && 
						audioService.getState() == PlaybackState.Stopped){
					if (statusText != null && !statusText.equals(getString(R.string.no_track))){
						text = "";
					}
				}
				setTrackTitle(text);
		   } else if ("com.mivorio.dev842139.app993482.broadcast.TRACK_CHANGED".equals(name)){
		   } else if ("com.mivorio.dev842139.app993482.broadcast.ERROR".equals(name)){
			    // Only a non-null message replaces the title; otherwise the title stays as it is.
			    String message = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.ERROR_MESSAGE");
			    if (message != null){
			    	setTrackTitle(message);
			    }
		   }
	   }
   }

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		   String name = intent.getAction();
		   if ("com.mivorio.dev842139.app993482.SetRingtoneService.RINGTONE_SET".equals(name)){
		   } else if ("com.mivorio.dev842139.app993482.SetRingtoneService.ERROR".equals(name)){
		   }
		}	
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the list through the
	 * static getter, keep the user's repeat and shuffle modes, sync it into the service and
	 * refresh the list. LOADED also saves the list and the now-playing UI, while EXPANDED stops
	 * the refresh animation. NOT_LOADED starts an expansion, and ERROR stops the animation only
	 * for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		   String name = intent.getAction();
		   String value;
		   LoadStatus status;
		   if ("com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(name)){
			   // Computed from the old playlist before it is replaced. It is true when the service
			   // has no list or holds one with the same id as the list this screen had.
			   boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null 
				   || audioService.getPlaylist().hasSameId(playlist));
			   
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getShuffleMode();
				
				// The manager publishes the loaded list through a static, so a null means nothing
				// to adopt and the rest of this branch is skipped.
				Playlist loadedPlaylist = Audio551145_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null){
					playlist = loadedPlaylist;
				    // The stored modes override whatever the loaded file carried.
				    playlist.repeatMode = repeatMode;
				    playlist.shuffleMode = playlistMode;
				    updateServicePlaylist(playlist);
				    setupRecyclerAdapter();
				    updateShuffleIndicator(getShuffleMode());
				    updateRepeatIndicator(getRepeatMode());
				    // The just-loaded list is written back through the SAVE action.
				    savePlaylist();
				    // Pushes the new list to the service even when updateServicePlaylist returned
				    // early, provided the service was on this screen's list or had none.
				    if (updatePlaylist) {
				        audioService.setPlaylist(playlist);
				        audioService.trackIndex = 0;
				    }
				    updateNowPlayingUi();

					if (audioService != null) {
						boolean playingPlaylist = isPlayingPlaylist(); 
						if (playingPlaylist) {
							if (audioService.getState() == PlaybackState.Paused){
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
		   } else if ("com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(name)){
			   // No saved list could be used, so it is built afresh from the resources.
			   expandPlaylist();
		   } else if ("com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(name)){
			   boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null 
				   || audioService.getPlaylist().hasSameId(playlist));
			   
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio551145_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null){
					playlist = loadedPlaylist;
				    playlist.repeatMode = repeatMode;
				    playlist.shuffleMode = playlistMode;
				    updateServicePlaylist(playlist);
				    setupRecyclerAdapter();
				    updateShuffleIndicator(getShuffleMode());
				    updateRepeatIndicator(getRepeatMode());
				    if (updatePlaylist) {
				        audioService.setPlaylist(playlist);
				        audioService.trackIndex = 0;
				    }
				}
				// Stopped whether or not a list was delivered, so the busy indicator never stays
				// on after an expansion reply.
				stopRefreshAnimation();
		   } else if ("com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(name)){
		   } else if ("com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.broadcast.ERROR".equals(name)){
			   // The STATUS extra must be a LoadStatus constant name; other statuses are ignored.
			   value = intent.getStringExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.STATUS");
			   if (value != null){
				   status = LoadStatus.valueOf(value);
				   switch (status){
				   case ERROR_EXPANDING:
					   stopRefreshAnimation();
					   break;
				   default:
					   break;
				   }
			   }
		   }
		}
	}

	/**
	 * Every cache broadcast (status change, downloaded, deleted) triggers a full cache sync for
	 * the list.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			syncCache();
		}
	}	

	/** Brings the cache states of the list's tracks up to date, off the main thread. */
	private void syncCache() {
		// Only the latest sync matters, so a running one is cancelled (with interruption) before a
		// new one starts. The task reads the activity's fields, so it is given this instance
		// before execute.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Handles the control buttons. Play, pause and stop go to the service as intents. Next and
	 * previous go to the service only while it plays this list; otherwise they just move the local
	 * cursor. The shuffle button toggles its mode and the repeat button cycles through the repeat
	 * modes.
	 */
	@Override
	public void onClick(View v) {
		// Handle button press
		if (v != null) {
			switch (v.getId()) {
		    	case R.id.pause:
		    		if (audioService != null){
		    			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		    		}
		    		break;
		    	case R.id.play:
		    		if (audioService != null){
						// Play always hands this screen's list to the service first, so pressing
						// play takes the service over from any other list.
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
				    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				    	intent.putExtra("com.mivorio.dev842139.app993482.extra.TRACK_INDEX", 
				    		playlist != null ? playlist.getCurrentIndex() : 0);
		    			intent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYER_TYPE", 0);
				    	startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
		    		}
		    		break;
		    	case R.id.next:
		    		if (isPlayingPlaylist()) {
		    			startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
		    		} else {
		    			if (playlist != null){
	    					// Not playing this list: only the highlighted row moves, and nothing
	    					// is played.
	    					playlist.advance(AdvanceReason.MANUAL);
					    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    	if (adapter != null) {
					    		adapter.notifyDataSetChanged();
					    	}
	    				} else {
	    			        // Tell the user there is no playlist.
	    			        Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
	    				}
		    		}
			        break;
		    	case R.id.prev:
		    		if (isPlayingPlaylist()) {
		    			startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
		    		} else {
		    			if (playlist != null){
	    					playlist.previous();
					    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    	if (adapter != null) {
					    		adapter.notifyDataSetChanged();
					    	}
	    				} else {
	    			        // Tell the user there is no playlist.
	    			        Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
	    				}
		    		}
			    	break;
		    	case R.id.stop:
					if (audioService != null){
		    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
			    	break;
		    	case R.id.indicator_shuffle:
		    		// Any mode other than SEQUENTIAL counts as on, so the button turns it off.
		    		if (getShuffleMode() == ShuffleMode.SEQUENTIAL){
		    			setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		    		} else {
		    			setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    		}
		    		break;
		    	case R.id.indicator_repeat:
		    		// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
		    		// announcing each with a toast.
		    		RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode){
			            case ALL_TRACKS:
				    		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				    		break;
			            case OFF:
				    		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				    		break;
			            case ONE_TRACK:
				    		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				            break;
			            default:
							break;
					}
		    		break;
		    	default:break;
			}
		}
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	/**
	 * Negative indexes from the adapter are ignored; any other row is played through playTrack.
	 */
	@Override
	public final void onTrackClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged. The accent color is always
	 * applied, and -1 there makes applyColorTheme fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (playerLayout != null){
				playerLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyColorTheme(accentColor);
	}
	
	/**
	 * Saves the track-info state, the refresh flags, the expandable flag and the title under keys
	 * that onCreate reads back. The key names must match onCreate exactly.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingItem != null){
        	outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// scroll value is written and onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null){
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null){
	        	trackInfoScrollY = scrollView.getScrollY();
	        	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Undoes onStart in reverse: saves an expandable list unless the manager is busy, cancels the
	 * cache sync, unbinds the cache service, unregisters the cache receiver, unbinds the audio
	 * service and unregisters the other three receivers. View references that onStart or later
	 * calls re-find are dropped, and the refresh animation is stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding.
		if (playlistExpandable && !Audio551145_PlaylistManager.isSavingOrExpanding(this)){
			savePlaylist();
		}
	    if (cacheTask != null){
	    	cacheTask.cancel(true);
	    	cacheTask = null;
	    }
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Disconnect from the audio service. 
		if (serviceBound || serviceStarting) {
			// Unbinds even when the connection never completed, since bindService was already
			// called when serviceStarting was set.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
        }
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
        }
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
        }
		
		// Dropped so later lookups find the views of a possibly recreated layout.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	/**
	 * Binds the audio service unless a bind is already done or in flight, binds the cache service,
	 * registers the four local receivers only when not yet registered and refreshes the player UI.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind the audio service to the activity
		if (!serviceBound && !serviceStarting) {
			// Marks the bind as in flight so a repeated onStart does not bind twice and onStop
			// knows to unbind.
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev842139.app993482.audio.action.START", 
				null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every onStart without a started-flag, since onStop always
		// unbinds it.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app993482.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.DELETED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		if (audioReceiver == null) {
	        // Receive broadcast messages from the audio service
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app993482.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.mivorio.dev842139.app993482.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.dev842139.app993482.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.dev842139.app993482.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.dev842139.app993482.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	        	broadcastManager.registerReceiver(audioReceiver, intentFilter);
	        }
		}

		if (ringtoneReceiver == null) {
	        // Receive ringtone broadcast messages from the service
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app993482.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.mivorio.dev842139.app993482.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	        	broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
	        }
		}

		if (playlistReceiver == null) {
	        // Receive playlist manager broadcast messages from the service
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.mivorio.dev842139.app993482.Audio551145.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	        	broadcastManager.registerReceiver(playlistReceiver, intentFilter);
	        }
		}
		// Called before the bind completes, so with no service it shows the idle state until
		// onServiceConnected refreshes it.
		updateNowPlayingUi();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio551145_activity_title);
	    
		// Param is resource id of the music controls layout 
		final ViewStub music_controls_stub = (ViewStub)findViewById(R.id.music_controls);
	    // The stub is present only on the first inflation; afterwards findViewById returns the
	    // inflated layout, which is not a ViewStub.
	    if (music_controls_stub != null) {
	    	// The stub is replaced by the music controls layout
	    	music_controls_stub.setLayoutResource(R.layout.music_controls);
	    	// With View.NO_ID the inflated layout keeps its own root id instead of taking the stub's.
	    	music_controls_stub.setInflatedId(View.NO_ID);
	    	
	    	// If inflating yields nothing, the stub is hidden so it takes no space.
	    	if (music_controls_stub.inflate() == null){
	    		music_controls_stub.setVisibility(View.GONE);
	    	}
	    }
	    
		// Get the buttons that will be used and add a click listener
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
        // Each button routes to onClick; a missing button is simply left without a listener.
        if (playButton != null){
        	playButton.setOnClickListener(this);
        }
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null){
        	pauseButton.setOnClickListener(this);;
        }
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null){
        	prevButton.setOnClickListener(this);;
        }
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null){
        	nextButton.setOnClickListener(this);;
        }
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null){
        	shuffleButton.setOnClickListener(this);;
        }
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null){
        	repeatButton.setOnClickListener(this);;
        }
		
        // The layout must contain R.id.recycler, since the list is used without null checks in
        // many places.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
		// Handle the accent color
		if (accentColor == -1){
			accentColor = AppUtils.getAccentColor(this);
		}
        
        boolean gettingTrackInfo;
        // Restores the values written by onSaveInstanceState. A parcelled pendingItem means a
        // track-info lookup was in progress, so this is treated like showing track info.
        if (savedInstanceState != null) {
        	gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = gettingTrackInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
            	gettingTrackInfo = true;
            }
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	// The restored title is shown at once, before any service connects.
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null){
        		setTrackTitle(statusText);
        	}
        	
    		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
        	gettingTrackInfo = false;
        }
	
		Intent intent = getIntent();
		if (intent != null){
			// A track index of -1 means the launching intent asked for no autoplay.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// A plain refresh is never pending on creation; only the autoplay request may be.
		pendingPlaylistRefresh = false;
        
        // When the manager is already loading or expanding (for example after rotation), no new
        // request is started and its broadcasts will deliver the list instead.
        if (!Audio551145_PlaylistManager.isLoadingOrExpanding(this)) {
        	// Check if at least one resource is expandable
        	playlistExpandable = Playlist.isExpandable(this,
        		R.array.Audio551145_track_types,
        		R.array.Audio551145_track_files);
        	// An expandable list is loaded from the saved file. The fixed list in the else branch
        	// is built at once and shown without any service round trip.
        	if (playlistExpandable) {
        		needRefreshAction = true;  // Show the refresh button

            	// Start the playlist manager.
            	long maxAgeMillis;
        		// While track info is shown or being fetched, the age limit is 0; otherwise a
        		// saved list is accepted if it is under a day old.
        		if (!showingTrackInfo && !gettingTrackInfo){
        			// 1 * 60 * 24 minutes is 1440 minutes, that is 86,400,000 ms, one day.
        			maxAgeMillis = 1 * 60 * 24 * DateUtils.MINUTE_IN_MILLIS;   // auto refresh at this rate
        		} else {
        			maxAgeMillis = 0;
        		}
            	loadPlaylist(maxAgeMillis);
        	} else {
        		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        		builder.name = "Audio551145/playlist_7";
                builder = builder.withResources(this,
    			    R.array.Audio551145_track_files,
    			    R.array.Audio551145_track_titles,
    			    R.array.Audio551145_track_descriptions,
    			    R.array.Audio551145_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                // The fixed list uses the same name and stored modes as the expanded one, so its
                // id matching with the service works the same way.
                playlist = builder.build();
    			
    			setupRecyclerAdapter();
            }
         } else {
         	// A fresh start while the manager is busy still has to compute the flags; after
         	// recreation they came from the saved state.
         	if (savedInstanceState == null){
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio551145_track_types,
						R.array.Audio551145_track_files);
				needRefreshAction = playlistExpandable;
         	}
         	// Shows the busy indicator for an expansion still in progress; it is parked until the
         	// menu exists.
         	if (Audio551145_PlaylistManager.isExpanding(this)){
         		startRefreshAnimation();
         	}
         }
		
		// Volume keys on this screen adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
 
        // Ad setup.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        
        // Remember the display rotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// getDefaultDisplay may return null, in which case displayRotation stays -1.
		Display display = wm.getDefaultDisplay();
		if (display != null){
			displayRotation = display.getRotation();
		}

		// First theme pass with -1, so colors come from the toolbar theme until
		// onToolbarSwatchReady supplies an accent color.
		applyColorTheme(-1);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio551145_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	};
	
	@Override
	protected void onUserLeaveHint() {
		// Intentionally empty.
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Reads the parent class names from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Loads the ad into the same container as onCreate when the superclass signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
    	
        // Ad setup.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

    	// Show the share button if it should be visible.
	    if (showShareAction){
		    // The share item is pinned to the toolbar with its icon; when sharing is disabled the
		    // item is removed altogether.
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null){
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
	        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
		    }
	    } else {
    		menu.removeItem(R.id.share);
        }

		// Get the refresh item and start its progress if it was requested earlier
		if (needRefreshAction){
			// The refresh item exists only for expandable lists. It is remembered here so
			// start/stopRefreshAnimation can expand or collapse its action view, and a parked
			// start request is honoured now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady){
		    	startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Dispatches context-menu choices. The item id carries the row position and the group id
	 * selects the action, matching the groups added in onCreateTrackContextMenu. Unknown groups
	 * and position -1 go to the superclass, and every handled group returns true.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem aItem) {
		Intent intent;
    	int position = aItem.getItemId();
    	if (position != -1){
        	switch (aItem.getGroupId()){
        	// Track information
        	case 6:
    			// Track info: the item is parked in pendingItem and the progress dialog 3 is
    			// shown; onPrepareDialog then starts the lookup.
    			if (playlist != null){
    				AudioItem item = playlist.getItem(position);
    				if (item != null) {
    					pendingItem = item;
    					showDialog(3);
    				}
    			}
        		break;
        	// Ringtone
        	case 1: {
				// The ringtone path first needs write-settings permission, then storage
				// permission; without the former the system settings screen is opened and the
				// request resumes in onActivityResult.
				if (showRingtoneMenu) {
					if (canWriteSettings()){
						setRingtoneWithPermission(RingtoneManager.TYPE_RINGTONE, position);
					} else {
						requestSettingsPermission(RingtoneManager.TYPE_RINGTONE, position);
					}
				}
			} break;
        		
        	// Notification
        	case 2: {
				if (showNotificationMenu) {
					if (canWriteSettings()){
						setRingtoneWithPermission(RingtoneManager.TYPE_NOTIFICATION, position);
					} else {
						requestSettingsPermission(RingtoneManager.TYPE_NOTIFICATION, position);
					}
				}
			} break;
        		
        	// Alarm
        	case 3: {
				if (showAlarmMenu) {
					if (canWriteSettings()){
						// The alarm path passes 3, which setRingtoneWithPermission and
						// onRequestPermissionsResult map to RingtoneManager.TYPE_ALARM.
						setRingtoneWithPermission(3, position);
					} else {
						requestSettingsPermission(3, position);
					}
				}
			} break;
        		
			// Share
        	case 4: if (showShareMenu) {
        			// Create a share intent
        	    	Intent intentShare = null;
					// Shares the row's now-playing text as plain text through ACTION_SEND; a
					// missing playlist or item shows a toast and starts nothing.
					if (playlist != null){
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// Set the status text
							String text = buildNowPlayingText(item);
							
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getDisplayName(this, accentColor));
							}
							intentShare = new Intent(android.content.Intent.ACTION_SEND);
							intentShare.setType("text/plain");
							intentShare.putExtra(android.content.Intent.EXTRA_TEXT, text);
							
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
	    	
					if (intentShare != null) startActivity(intentShare);
				} break;

			// Groups 14 and 15 are the same play action; the menu adds 15 when the row is cached
			// and 14 otherwise.
			case 14:
			case 15: {
	        	playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
        	} break;
        	
			// From cache menu
        	case 16:
        		// Pause and stop act only when the row is the current track of the list the
        		// service is playing, so a stale menu for another row does nothing.
        		if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.trackIndex = 0;
					audioService.setStopAfterCurrent(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        	startService(intent);
	        	}
        		break;
        		
			case 17:
        		if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.trackIndex = 0;
					audioService.setStopAfterCurrent(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        	startService(intent);
        		}
        		break;
        		
        	case 18:
        		// Restart seeks the current track to 0 and sets the row's cache priority to 0. For
        		// a row that is not current, only the priority is set, and only when the cache
        		// service is bound. The list is redrawn only if something was done.
        		boolean refresh = false;
        		if (audioService != null && playlist != null) {
	        		if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.trackIndex = 0;
						audioService.setStopAfterCurrent(false);
						audioService.seekTo(0);
						if (cacheService != null){
			        		cacheService.setPriority(playlist.getTrackUri(position), 0);
						}
						refresh = true;
	        		} else if (cacheService != null) {
		        		cacheService.setPriority(playlist.getTrackUri(position), 0);
						refresh = true;
	        		}

					if (refresh){
				    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				    	if (adapter != null) {
				    		adapter.notifyDataSetChanged();
				    	}
					}
        		}
        		break;
        		
        	// Download-and-play: only cacheable, non-live items. A play intent for this row is
        	// wrapped in a PendingIntent and given to the cache service, which fires it when the
        	// download allows. It carries a PendingIntent that reloads the saved playlist file, so
        	// the service can rebuild the list.
        	case 11:
        		if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.source.isLive()) {
				    	// A fresh request code per PendingIntent keeps different rows' play
				    	// intents from being merged into one.
				    	int requestCode = IdGenerator.next();
				    	String title = item.title;
				    	// Intent that starts playback once the download is ready
				    	Intent playIntent = new Intent("com.mivorio.dev842139.app993482.audio.action.PLAY", null, this, AudioService.class);
				    	playIntent.putExtra("com.mivorio.dev842139.app993482.extra.TRACK_INDEX", position);
				    	playIntent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYER_TYPE", 0);
				    	if (playlist != null){
				    		playIntent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYLIST_ID", playlist.id);
				    	}
				    	playIntent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYLIST_MANAGER_PREFIX", Audio551145_PlaylistManager.getPrefix());
				    	if (title != null && !title.isEmpty()){
					    	playIntent.putExtra("com.mivorio.dev842139.app993482.extra.TITLE", title);
				    	}
				    	
				    	// Add a pending intent that reloads the playlist
						Intent loadIntent = Audio551145_PlaylistManager.createLoadIntent(this, "Audio551145_playlist.json");
				    	// The reload intent gets its own generated request code so it stays a
				    	// separate PendingIntent from the play intent.
				    	PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
				    	playIntent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
				    	
				    	PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				        if (playPendingIntent != null) {
				            // When bound, the cache service is called directly; otherwise the same
				            // request is sent as a DOWNLOAD intent with AUTOPLAY true.
				            if (cacheService != null){
				        		cacheService.download(item.url, false, true, playPendingIntent);
				        	} else {
				        		Intent downloadIntent = new Intent("com.mivorio.dev842139.app993482.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				        		downloadIntent.putExtra("com.mivorio.dev842139.app993482.extra.FROM_URI", item.url);
				        		downloadIntent.putExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY", true);
				        		downloadIntent.putExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY_INTENT", playPendingIntent);
				        	    startService(downloadIntent);
				        	}
				            getEventName();
				            getActivityTitleForAnalytics();
				        } else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				        }
					}
				}
        		break;
        		
       			// Download
        	case 12:
        		// Plain download: only cacheable, non-live items; the unbound fallback sends
        		// AUTOPLAY false so nothing plays afterwards.
        		if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.source.isLive()) {
			        	if (cacheService != null){
			        		cacheService.download(item.url);
			        	} else {
			        		intent = new Intent("com.mivorio.dev842139.app993482.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			        		intent.putExtra("com.mivorio.dev842139.app993482.extra.FROM_URI", item.url);
		        			intent.putExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY", false);
			        	    startService(intent);
			        	}
					}
				}
        		break;

        	case 13:  // Cancel
        		// Cancelling needs the bound cache service; without it the choice does nothing.
        		if (playlist != null && cacheService != null){
					AudioItem item = playlist.getItem(position);
					if (item != null) {
			        	cacheService.cancelDownload(item.url);
					}
				}
        		break;

            case 19:  // Delete
        		// Delete goes straight to the bound service, or as a DELETE intent when unbound.
        		if (playlist != null){
					AudioItem item = playlist.getItem(position);
					if (item != null) {
			        	if (cacheService != null){
			        		cacheService.deleteCachedFile(item.url);
			        	} else {
			        		intent = new Intent("com.mivorio.dev842139.app993482.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			        		intent.putExtra("com.mivorio.dev842139.app993482.extra.FROM_URI", item.url);
			        	    startService(intent);
			        	}
					}
				}
                break;
                
        	default:
        		return super.onContextItemSelected(aItem);
        	}
    	} else {
    		return super.onContextItemSelected(aItem);
    	}
        return true;
    }

	/**
	 * Builds a row's context menu, using the row position as each item's id and the group as the
	 * action. The row's playing state and cache state decide which of play, pause, stop, restart,
	 * download, cancel and delete appear. Invalid positions or a missing playlist produce no menu
	 * entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)){
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null){
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row has an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is hidden on devices without telephony, matching the check in
		// setRingtone.
		if (showRingtoneMenu && hasTelephony()){
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		} 
		if (showNotificationMenu){
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmMenu){
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareMenu){
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		// Playback of this row, and its download
		boolean cached = item != null && cacheService != null && cacheService.isInCache(item.url);
		// For the current track of the service's list, while the service has a track, the row
		// offers pause (only while playing), stop and restart instead of play.
		if (audioService != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)
				&& audioService.hasTrack()) {
			if (audioService.isPlaying()) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
			}
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		} else {
			// Group 15 marks a cached row and 14 an uncached one; both play the row.
			menu.add(cached ? 15 : 14, position, 0, R.string.audio_context_menu_play);
		}
		if (item != null && item.isCacheable()) {
			// Without a bound cache service the state counts as NONE, which leads to the download
			// entries unless the row is cached.
			CacheState state = cacheService != null ? cacheService.getItem(item.url).state : CacheState.NONE;
			// A queued or downloading item can only be cancelled, a cached one only deleted, and
			// any other one offers both download entries.
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else if (cached) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	/**
	 * Handles the options menu. Refresh saves the list position and re-expands the playlist; the
	 * repeat and shuffle sub-items set their mode without a toast; share sends the now-playing
	 * text. Items not marked handled also go to the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
		boolean handled = false;
        switch (aItem.getItemId()) {
        case R.id.goto_current_track:
        	// Always answers with a toast; no scrolling happens.
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
            break;
        	
        case R.id.refresh:
            // The position is saved first so the list can be restored at the same row after the
            // expanded playlist arrives.
            saveListState();
    		expandPlaylist();
        	getEventName();
        	getActivityTitleForAnalytics();
            handled = true;
            break;
        	
		case R.id.stop:
			if (audioService != null){
    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
	    	break;
        	
		// Repeat choices need a loaded playlist; without one they fall through to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null){
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
	    	break;
	    	
		case R.id.repeat_mode_single:
			if (playlist != null){
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
	    	break;
	    	
		case R.id.repeat_mode_all:
			if (playlist != null){
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
	    	break;
	    	
		// Shuffle choices leave handled false, so the superclass also receives the item after the
		// mode is set.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
	    	break;
	    	
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
	    	break;
	    	
		case R.id.share: {
			String statusText = "";
			// The local statusText shadows the field, so building the share text never changes the
			// shown title. With a track in the service, its now-playing text (unless it is the
			// placeholder) is followed by the track url; otherwise the playlist's current item is
			// used.
			if (audioService != null && audioService.hasTrack()){
				// Prefer the current item metadata or url
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
					statusText = getString(R.string.listening_to, text);
				}
				AudioItem audioTrack = audioService.getCurrentItem();
				if (audioTrack != null && audioTrack.hasUrl()){
					if (statusText.length() > 0){
						statusText += " ";
					}
					statusText += audioTrack.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1){
				AudioItem item = playlist.getCurrent();
				// Set the status text
				String text = buildNowPlayingText(item);
				statusText = text;
			}
			// An empty text falls back to "listening to" plus the app's display name.
			if (statusText.length() == 0) {
				statusText = getString(R.string.listening_to, AppUtils.getDisplayName(this, accentColor));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
			
			startActivity(intent);
        	
        }	handled = true;
        	break;
        }
        // Returns true for handled items without asking the superclass.
        return handled || super.onOptionsItemSelected(aItem);
    }

	/**
	 * Checks the sub-menu entries matching the current shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem daySubItem = menu.findItem(R.id.shuffle_mode);
		if (daySubItem != null){
			SubMenu daySubMenu = daySubItem.getSubMenu();
			if (daySubMenu != null){
				ShuffleMode playlistMode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL is shown as on.
				int id = playlistMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				
				MenuItem currentItem = daySubMenu.findItem(id);
				if (currentItem != null){
					currentItem.setChecked(true);
				}
			}
		}
		
		daySubItem = menu.findItem(R.id.repeat_mode);
		if (daySubItem != null){
			SubMenu daySubMenu = daySubItem.getSubMenu();
			if (daySubMenu != null){
				RepeatMode repeatMode = getRepeatMode();
             	// OFF and any value outside the switch keep the off entry checked.
             	int id = R.id.repeat_mode_off;
				switch (repeatMode){
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
	            	break;
				case OFF:
	            default:
					break;
				}
				MenuItem currentItem = daySubMenu.findItem(id);
				if (currentItem != null){
					currentItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onDestroy(){
		// A running track-info lookup is cancelled so it cannot report to a destroyed activity;
		// the service reference is dropped too.
		if (loadTask != null){
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Saves the scroll position and playback state on every pause, so restoreListScroll
		// returns to the same row.
		saveListState();
		// Cleared here so it only reflects a retain that happened since the last pause.
		retainingInstance = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed on return. An EXPANDED status re-expands, SAVED
		// reloads a file younger than a day, and any other status starts nothing.
		if (playlistExpandable) {
			// Reset the ad when resuming the app.
			AdLoader.refresh();

			// Reload files if they are too old.
			LoadStatus status = Audio551145_PlaylistManager.readStatus(this);
			if (status == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == LoadStatus.SAVED){
	        	// Same one-day age limit as onCreate: 1440 minutes.
	        	long maxAgeMillis = 1 * 60 * 24 * DateUtils.MINUTE_IN_MILLIS;
	        	loadPlaylist(maxAgeMillis);
			}
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		// Marks that the activity is being recreated with retained state.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                // Dialog 3 is an indeterminate progress dialog. Cancelling it stops a running
                // lookup and forgets the pending item, but only when a lookup task exists.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
				        if(loadTask != null){
				        	loadTask.cancel(true);
				        	loadTask = null;
				        	pendingItem = null;
				        	removeDialog(3);
				        }
					}
                });
                return dialog;
            }
            case 2: {
        		// The view is kept in trackInfoView so onPrepareDialog can fill it and
        		// onSaveInstanceState can read its scroll offset.
        		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        		Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
        			.setCancelable(true)
        			.setView(trackInfoView)
        		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        		        // Both OK and cancel clear showingTrackInfo, which stops the dialog from
        		        // being restored after recreation.
        		        public void onClick(DialogInterface dialog, int which) {showingTrackInfo = false;}
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {showingTrackInfo = false;}
						})
                    .create();
                return dialog;
            }
	        default: {
	            return super.onCreateDialog(id);
	        }
        }
	}
	
	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
	 * lookup for pendingItem, whose result is expected back through showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2){
			// Filled only while showingTrackInfo is set and the view exists; otherwise the dialog
			// keeps its previous contents.
			if (showingTrackInfo && trackInfoView != null){
				// Fill the views of the R.layout.audio_track_info layout
		        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
		        if (text != null){
		        	// A missing title shows the track_has_no_title text instead of a blank line.
		        	text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
		        		trackInfoTitle :
	        			getString(R.string.track_has_no_title));
		        }
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View rowView = trackInfoView.findViewById(R.id.artist_line);
		        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
		        // Each section (heading, divider line and text) is shown only when its string is
		        // non-empty and hidden entirely otherwise; the same pattern repeats for album,
		        // year, the details block and description.
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0){
					if (headingView != null){
						headingView.setVisibility(View.VISIBLE);
					}
					if (rowView != null){
						rowView.setVisibility(View.VISIBLE);
					}		        	
					if (artistText != null){
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
		        } else {
					if (headingView != null){
						headingView.setVisibility(View.GONE);
					}
					if (rowView != null){
						rowView.setVisibility(View.GONE);
					}		        	
					if (artistText != null){
						artistText.setVisibility(View.GONE);
					}
		        }
				headingView = trackInfoView.findViewById(R.id.album_heading);
				rowView = trackInfoView.findViewById(R.id.album_line);
		        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
					if (headingView != null){
						headingView.setVisibility(View.VISIBLE);
					}
					if (rowView != null){
						rowView.setVisibility(View.VISIBLE);
					}		        	
					if (albumText != null){
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
		        } else {
					if (headingView != null){
						headingView.setVisibility(View.GONE);
					}
					if (rowView != null){
						rowView.setVisibility(View.GONE);
					}		        	
					if (albumText != null){
						albumText.setVisibility(View.GONE);
					}
		        }
				headingView = trackInfoView.findViewById(R.id.year_heading);
				rowView = trackInfoView.findViewById(R.id.year_line);
		        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
		        if (trackInfoYear != null && trackInfoYear.length() > 0){
					if (headingView != null){
						headingView.setVisibility(View.VISIBLE);
					}
					if (rowView != null){
						rowView.setVisibility(View.VISIBLE);
					}		        	
					if (yearText != null){
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
		        } else {
					if (headingView != null){
						headingView.setVisibility(View.GONE);
					}
					if (rowView != null){
						rowView.setVisibility(View.GONE);
					}		        	
					if (yearText != null){
						yearText.setVisibility(View.GONE);
					}
		        }
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				rowView = trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
					if (headingView != null){
						headingView.setVisibility(View.VISIBLE);
					}
					if (rowView != null){
						rowView.setVisibility(View.VISIBLE);
					}		        	
					if (shoutcastText != null){
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
		        } else {
					if (headingView != null){
						headingView.setVisibility(View.GONE);
					}
					if (rowView != null){
						rowView.setVisibility(View.GONE);
					}		        	
					if (shoutcastText != null){
						shoutcastText.setVisibility(View.GONE);
					}
		        }
				headingView = trackInfoView.findViewById(R.id.description_heading);
				rowView = trackInfoView.findViewById(R.id.description_line);
		        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0){
					if (headingView != null){
						headingView.setVisibility(View.VISIBLE);
					}
					if (rowView != null){
						rowView.setVisibility(View.VISIBLE);
					}		        	
					if (descriptionText != null){
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
				        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				        if (scrollView != null){
				        	// The scroll is posted so it runs after the description text has been
				        	// laid out; scrolling earlier would have no content height to move
				        	// within.
				        	scrollView.post(new Runnable() { 
				        		public void run() { 
				        			scrollView.scrollTo(0, trackInfoScrollY);
				        		} 
				        	});
				        }
					}
		        } else {
					if (headingView != null){
						headingView.setVisibility(View.GONE);
					}
					if (rowView != null){
						rowView.setVisibility(View.GONE);
					}		        	
					if (descriptionText != null){
						descriptionText.setVisibility(View.GONE);
					}
		        }
			}
		} else if (id == 3) {
			// Without a pending item there is nothing to look up, so a toast runnable is posted
			// instead.
			if (pendingItem != null){
				AudioItem itemCopy = pendingItem;
				// Live items are fetched from their url with Downloader, unless the url equals
				// lastBadHtml; then an empty result is shown at once.
				if (itemCopy.source.isLive()){
					if (isNewHtml(itemCopy.url)){
						pendingItem = itemCopy;
						AudioDataListener streamCallback = new AudioDataListener(this, itemCopy);
						Downloader downloader = new Downloader(streamCallback);
						loadTask = downloader;
						downloader.execute(itemCopy.url);
					} else {
						showTrackInfo(itemCopy, LoadResult.empty());
					}
				} else {
					pendingItem = itemCopy;
					AudioTrackInfoCallback callback = new AudioTrackInfoCallback(this, itemCopy);
					// Asset items are read from the APK assets, prefixed with the playlist folder
					// when one is set. For example, folder "music" and url "a.mp3" open
					// "music/a.mp3".
					if (itemCopy.isAsset()){
						LocalInfoTask task = new LocalInfoTask(callback);
						loadTask = task;
						try {
							String filename = itemCopy.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)){
								filename = folder + "/" + filename;
							}
							task.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup state is cleared and
							// AudioTrackRunnable is posted for the item, so the progress dialog is
							// not left waiting for a task that never started.
							e.printStackTrace();
							loadTask = null;
							pendingItem = null;
							if (handler != null) handler.post(new AudioTrackRunnable(this, itemCopy));
						}
					} else {
						// Other non-live items are read through StreamInfoTask using their url;
						// loadTask holds it so cancel and onDestroy can stop it.
						StreamInfoTask task = new StreamInfoTask(callback);
						loadTask = task;
						task.execute(itemCopy.url);
					}
				}
			} else {
				if (handler != null) handler.post(new AudioToastRunnable(this));
			}
		}
	}

	//
	// STANDARD COMPONENT METHODS
	//
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    // The request code is the parked ringtone type: 1, 2 or 3 for ringtone, notification and
	    // alarm. The ringtone is set only when the first result is granted; an empty result array
	    // means the request was cancelled.
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
	            }
	        }
	        break;

	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
	            }
	        }
	        break;

	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
	            }
	        }
	        break;

			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
	    }

		// Any permission result, including codes not handled here, ends the parked ringtone
		// request.
		pendingRingtoneType = -1;
		pendingRingtonePosition = -1;
	}

	/**
	 * Request code 50 returns from the system write-settings screen. If writing is now allowed and
	 * a request is parked, it continues with the storage-permission step; otherwise the parked
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:	
			if (canWriteSettings()){
				// Both parked values must be set, since they are cleared whenever a dialog was
				// declined.
				if (pendingRingtoneType != -1 && pendingRingtonePosition != -1){
					setRingtoneWithPermission(pendingRingtoneType, pendingRingtonePosition);
				}
			} else {
				pendingRingtoneType = -1;
				pendingRingtonePosition = -1;
			}			
			break;
			
		default: break;
		
		}
		// The superclass is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The one running cache sync, or null; syncCache cancels the previous one before starting
	 * another.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The item whose track info is being fetched or waits for dialog 3. It is parcelled in
	 * onSaveInstanceState, so a lookup survives recreation.
	 */
	AudioItem pendingItem;
	/**
	 * A url that onPrepareDialog will not fetch again; it is saved and restored under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * The running track-info lookup, cancelled from dialog 3's cancel, onDestroy and cleared when
	 * the result arrives.
	 */
	CacheLoader loadTask;
	
	/**
	 * Reconciles the cache service's per-url entries with the files on disk and with playback, off
	 * the main thread. It returns whether anything changed so the list is redrawn only then. The
	 * activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio551145 activity;
		
		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A result from a cancelled task is ignored, since a newer sync owns the list by then.
			if (!isCancelled() && changed && activity.recyclerView != null){
		    	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
			}
		}
		
		/**
		 * Without a playlist or bound cache service nothing is checked and false is returned. With
		 * the audio service bound, playback states are reconciled as well as files; without it
		 * only pinned and downloaded entries are checked.
		 */
		@Override
		protected Object doInBackground(final Object... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null){
				// Network state is read once per sync, so every item in this pass sees the same
				// values.
				boolean isWifiEnabled = NetworkUtils.isWifi();
				boolean isNetworkAvailable = NetworkUtils.isConnected();
				// Sync the cache states with the items of the playlist
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					// Items of another list are compared against an empty item, so none of them
					// counts as the current track.
					AudioItem currentItem = isSamePlaylist ?
						activity.audioService.getCurrentItem() :
						AudioItem.empty();
					int length = activity.playlist.size();
					for (int i = 0; i < length; i++) {
						// The loop checks for cancellation per item, so a newer sync stops this
						// one between items.
						if (isCancelled()){
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue; 
						String itemUrl = item.url;
						boolean isSameItem = item.isSameAs(currentItem);
						if (activity.cacheService.hasItem(itemUrl)) {
							CacheItem cacheEntry = activity.cacheService.getItem(itemUrl);
							// A pinned entry is marked not in cache when its file does not count
							// as present. Here "present" requires wifi to be on, a non-empty file
							// path and the file existing. For example, with wifi off a pinned
							// entry is always marked not in cache.
							if (cacheEntry.pinned) {
								String path = cacheEntry.filePath;
								boolean fileExists = isWifiEnabled && activity.cacheService != null && 
									path != null && path.length() > 0 && 
									new File(activity.cacheService.getCacheFile(path)).exists();
								if (!fileExists) {
									activity.cacheService.setInCache(itemUrl, false);
									changed = true;
								}
							} else if (cacheEntry.state == CacheState.DOWNLOADED){
								String path = cacheEntry.filePath;
								boolean fileExists = isWifiEnabled && activity.cacheService != null && 
									path != null && path.length() > 0 && 
									new File(activity.cacheService.getCacheFile(path)).exists();
								if (fileExists){
									activity.cacheService.setInCache(itemUrl, true);
								} else {
									activity.cacheService.setState(itemUrl, CacheState.NONE);
								}
								changed = true;
							}
							// Uses the state read before the updates above. A queued cacheable,
							// non-live item is downloaded when a network is available.
							CacheState state = cacheEntry.state;
							if (isNetworkAvailable && state == CacheState.QUEUED) {
								if (item.isCacheable() && !item.source.isLive()) {
									activity.cacheService.download(item.url);
								}
							} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								// A PLAYING or STREAMING entry that is not the service's current
								// track of this list is set to STOPPED.
								if (!isSamePlaylist || !isSameItem){
									activity.cacheService.setState(itemUrl, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track of this list gets STREAMING, PLAYING or PAUSED from
						// the service. This marks the pass changed whenever playback is running or
						// paused, so the list redraws on each sync.
						if (isSamePlaylist && isSameItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setState(itemUrl, CacheState.STREAMING);
								} else {
									activity.cacheService.setState(itemUrl, CacheState.PLAYING);
								}
								changed = true;
							} else {
								if (activity.audioService.isPaused()) {
									activity.cacheService.setState(itemUrl, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service there is no current track, so only the pinned and
					// downloaded file checks run.
					int length = activity.playlist.size();
					for (int i = 0; i < length; i++) {
						if (isCancelled()){
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue; 
						String itemUrl = item.url;
						if (activity.cacheService.hasItem(itemUrl)) {
							CacheItem cacheEntry = activity.cacheService.getItem(itemUrl);
							if (cacheEntry.pinned) {
								String path = cacheEntry.filePath;
								boolean fileExists = isWifiEnabled && activity.cacheService != null && 
									path != null && path.length() > 0 && 
									new File(activity.cacheService.getCacheFile(path)).exists();
								if (!fileExists) {
									activity.cacheService.setInCache(itemUrl, false);
									changed = true;
								}
							} else if (cacheEntry.state == CacheState.DOWNLOADED){
								String path = cacheEntry.filePath;
								boolean fileExists = isWifiEnabled && activity.cacheService != null && 
									path != null && path.length() > 0 && 
									new File(activity.cacheService.getCacheFile(path)).exists();
								if (fileExists){
									activity.cacheService.setInCache(itemUrl, true);
								} else {
									activity.cacheService.setState(itemUrl, CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null){
				AudioCacheService service = activity.cacheService;
			}
			return changed;  
		}
	}
	

}
