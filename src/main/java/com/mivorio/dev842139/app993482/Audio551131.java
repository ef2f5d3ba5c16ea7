/*
 * Lists the tracks of one playlist and controls their playback through a bound AudioService, while
 * a bound AudioCacheService tracks which tracks are downloaded. onCreate either builds the
 * playlist at once from resource arrays or asks Audio551131_PlaylistManager to load or expand a
 * saved copy, which arrives later as a broadcast. onStart binds both services and registers four
 * LocalBroadcastManager receivers, and onStop undoes every one of these steps. When the audio
 * service connects, the activity's playlist and the service's playlist are matched up, and the
 * receivers keep the seek bar, title, play/pause buttons and row highlight in step with the
 * service. Repeat and shuffle modes are saved in SharedPreferences and copied into both playlists,
 * and context menu group ids route each row's actions: setting a sound (behind the settings and
 * storage permission steps), sharing, track info dialogs, downloads and playback.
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
import android.content.res.AssetFileDescriptor;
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

import com.mivorio.dev842139.app993482.CacheItem.CacheState;
import com.mivorio.dev842139.app993482.Playlist.RepeatMode;
import com.mivorio.dev842139.app993482.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

@SuppressWarnings({"all"})
public class Audio551131 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackContextMenuListener {

    // Holds -1 until onCreate replaces it with the app accent color; the share actions pass it to
    // AppUtils.getDisplayName when building their fallback text.
    int themeColor = -1;

	// Static, so every instance of this activity shares one checker.
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker with the key "material"; the answer is whatever that checker
		// reports for this activity.
		return parentChecker.isReachable(this, "material");
	}

    // Names the SharedPreferences file that getPrefs opens, which holds the repeat and shuffle
    // modes. The list scroll position and playback state go to the activity's own getPreferences
    // file instead.
    private static final String PREFS_NAME_BASE = "com.mivorio.dev842139.app993482.AudioActivity";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

    // Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
    // recreated.
    private static final String SAVED_STATE_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_GETTING_TRACK_DATA = "GettingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String	SAVED_STATE_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String	SAVED_STATE_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String	SAVED_STATE_TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String	SAVED_STATE_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String	SAVED_STATE_TRACK_INFO_KEY = "TrackInfoTitle";
    private static final String	SAVED_STATE_TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String	SAVED_STATE_TRACK_INFO_SCROLL_POINT_KEY = "TrackInfoScrollY";
    private static final String SAVED_STATE_START_ANIM_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEEDS_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";

    private static boolean firstRun = true;

    // Last text passed to setTrackTitle. It is saved in the bundle, and the no_track string is
    // compared against it to decide whether a title must still be fetched from the service.
    private String statusText;
    // True when the resource arrays describe a playlist that the playlist manager must expand. It
    // decides whether onStop saves the playlist and whether onRestart reloads it.
    private boolean playlistExpandable;
    // When true, the next service connection or refreshPlaylistView starts playback at track 0 and
    // then clears the flag.
    private boolean needsPlaylistRefresh;
    // Set true when a non-configuration instance is retained and reset to false on every onPause.
    private boolean retainedForConfigChange;

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    // Remembers a request to start the refresh animation made while refreshMenuItem did not yet
    // exist; onCreateOptionsMenu carries it out once the item is inflated.
    private boolean startProgressWhenReady;
    // Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
    private boolean needRefreshAction;

    // These three values serve both as context menu group ids and as permission request codes, so
    // the menu handler, ensureStoragePermissionThen and onRequestPermissionsResult can all switch
    // on the same constants.
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;

    // Track index taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. It
    // is used once, by the service connection or refreshPlaylistView, and then reset to -1.
    private int autoPlayTrack = -1;
    // Together with pendingTrackIndex, carries a set-as-sound action through the permission
    // dialogs and the system settings screen. Both are reset to -1 whenever that flow ends or is
    // declined.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    // Current cache sync run. syncCache cancels it before starting a new one, so only the latest
    // run can redraw the list.
    private CacheSyncTask cacheSyncTask;

    // A single Toast is reused, so a new message replaces the one on screen instead of queuing
    // behind it.
    private Toast toast = null;

    // Tint colors for the player controls, starting as white with alpha 0xDF until applyThemeColor
    // sets them. Primary is used for active controls and for the active shuffle and repeat states;
    // secondary is used for inactive indicators.
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    // serviceBinding becomes true as soon as bindService is called, before the connection callback
    // arrives. onStop unbinds when either flag is set, because the connection is registered from
    // the moment bindService is called.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    // Switches that decide which context menu entries are added and whether their handlers act.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // True while the track info dialog (id 2) is meant to be shown. It is saved across recreation
    // and cleared by the dialog's OK and cancel handlers.
    boolean showingTrackInfo;
    // Item whose track info is being fetched behind the progress dialog (id 3). It is saved in the
    // bundle so the lookup can restart after recreation.
    AudioItem pendingTrackItem;
    // URL compared against a live item's URL by isNewBadHtml; when the two are equal, no query is
    // sent and empty info is shown. Declared volatile so that a write from another thread is seen
    // by the main thread.
    volatile String lastBadHtml;

    // Reset to null when the cache service disconnects.
    private CacheSession pendingLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	// Toggled on each blinker tick to alternate the current-time view between visible and
	// invisible.
	private boolean blinkVisible = false;

	// Created while the activity is being constructed on the main thread, so posted runnables run
	// on the UI thread.
	private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    // Running track info lookup. It is cancelled when the progress dialog is cancelled and in
    // onDestroy.
    CacheLoader metadataTask;
    // The activity's own playlist. It may later be swapped for the service's copy or for the one
    // the playlist manager loaded.
    private Playlist playlist;

    /**
     * Defines callbacks for AudioService binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs once the bind started in onStart or playTrack completes. It refreshes the player
        // UI, starts the blinker if playback of this playlist is paused, and then matches the two
        // playlists: an empty or absent service playlist is replaced with ours, while a service
        // playlist with the same id replaces ours. Any pending autoplay or refresh request starts
        // last.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            LocalBinder binder = (LocalBinder) service;
            // The binder holds a reference whose get() can yield null, which is why every later
            // step tests audioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Called before the playlists are matched up, so the controls already show the
            // service's state when the playback decisions below run.
            updateServiceUi();

            if (audioService != null) {
                // The blinker flashes the elapsed time only when the service is paused on this
                // activity's own playlist.
                if (isThisPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }

                }
            }

            if (playlist != null && audioService != null) {
                //get the service playlist and compare to ours
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist whose id differs from ours is left in the service untouched;
                // only a missing or empty one is replaced with ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // if the service holds our playlist, take over the service's copy
                    if (playlist.hasSameId(servicePlaylist)) {
                        // Adopting the service's object means both sides now share one current
                        // index and one track order, and the adapter is pointed at the same
                        // object.
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setStopAfterCurrent(false);

                        // refresh views
                        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // no playlist in service, put ours in it.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setStopAfterCurrent(false);
                }

                // An explicit track from the launch intent takes precedence over the generic
                // refresh request, and both flags are cleared so neither fires a second time.
                if (autoPlayTrack >= 0) {
                    // autoplay track received in the intent, play it
                    // (this will also replace the service playlist with ours)
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    // Clear the refresh flag because we have started playback.
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    // A requested refresh with no explicit track starts from the first row.
                    playTrack(0);

                    needsPlaylistRefresh = false;
                }
            }

            // Update indicators with the playlist repeat and shuffle modes
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the last instance until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for AudioCacheService binding, passed to bindService()
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Gets the cache service instance, has it merge "audio_cache.dat" and then switch to
        // "Audio551131_cache.dat", and runs a cache sync now that CacheSyncTask has a service to
        // work with.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.switchCache("Audio551131_cache.dat");
            // A sync started before this point returns at once, because CacheSyncTask does nothing
            // while audioCacheService is null.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache reference itself is cleared in onStop, not here.
            pendingLoader = null;
        }
    };

	// Blinks the current time while playback is paused
	private Blinker progressBlinker = new Blinker(new Runnable() {
		// Each tick flips the current-time view between visible and invisible. hideTrackTitleBlink
		// stops the blinker and leaves the view visible.
		@Override
		public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
		}
	});

	// Refreshes the seek bar and elapsed time once a second. It posts itself again only while the
	// service reports isPlaying, so the loop ends by itself on pause or stop and updateServiceUi
	// starts it again. It also ends once onStop clears seekBar.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
            if (audioService != null) {
                // Update the seekbar if we have one
                if (seekBar != null) {
                    final int seek = audioService.getPosition();
                    // A position of -1 means the service has none. ProgressBar clamps
                    // setProgress(-1) to its minimum, and the time text is reset to 0:00.
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        setCurrentTimeText(TimeFormatter.format(seek));
                    } else {
                        seekBar.setProgress(seek);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
		}
	};

	// The share item is either pinned to the toolbar with a share icon or removed altogether. The
	// refresh item is kept only when needRefreshAction is set, and any animation requested before
	// the menu existed is started now that the item can be found.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    // Runs each time the menu opens, so the checked radio entries always match the saved modes.
    // Shuffle maps SEQUENTIAL to "off" and every other mode to "on"; repeat defaults to the "off"
    // entry.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            SubMenu submenu = subItem.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int subId = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                subItem = submenu.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            SubMenu submenu = subItem.getSubMenu();
            if (submenu != null) {
                // The switch covers the three RepeatMode constants; subId starts as the "off"
                // entry in case none of them matches.
                final RepeatMode repeatMode = getRepeatMode();
                int subId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        subId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        subId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        subId = R.id.repeat_mode_all;
                        break;
                    }
                }
                subItem = submenu.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Maps each toolbar item to its action. The shuffle items report handled=false, so the
    // superclass also sees them after the mode has changed. The repeat items count as handled only
    // when a playlist exists. The method returns true if either this switch or the superclass
    // handled the item.
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        boolean handled;
		switch (item.getItemId())
		{	
			// Saves the list scroll position and then asks the playlist manager to rebuild the
			// playlist; the result arrives later as a PLAYLIST_EXPANDED broadcast.
			case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // This item always shows the no_current_track message and never moves the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The stop request is sent as a service intent, so the service handles it through its
            // own start command rather than a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // A null toast argument means the mode changes silently, because the menu already
            // shows the checked state.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Without a playlist the repeat items fall through to the superclass and nothing is
            // saved.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // The text comes from the service when it holds a track: listening_to(title), followed
            // by a space and the URL when the item is shareable. Otherwise it comes from the
            // playlist's current item. If both are empty, listening_to(app display name) is used.
            // For example, a title "Song" with a shareable item gives the listening_to text for
            // "Song" followed by " <url>".
            case R.id.share: {
                String text = "";
                // This branch is skipped only when the service is absent or holds no track; in
                // that case the playlist's current item is used instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + track.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrent());
                }
                // Falls back to the app's display name so the share sheet never gets an empty
                // text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getDisplayName(this, themeColor));
                }
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
		return handled || super.onOptionsItemSelected(item);
	}

    // Applies the mode to the service, the local playlist and the indicator, then saves it with
    // commit(). commit writes synchronously, so the next getRepeatMode call already reads the new
    // value. A null or empty toast means no message is shown.
    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // This saved value is what getRepeatMode returns from then on, and it overrides any mode
        // stored on either playlist.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        // The button handler passes a message; the menu handler passes null.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    // Sets the mode on both playlists, reshuffles where needed, redraws the list and saves the
    // mode. Because getShuffleMode reads the preference first, a later toggle flips whatever was
    // last saved here.
    private void setShuffleMode(ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SEQUENTIAL only changes the flag; it does not restore any earlier
            // order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when hasSameOrder says it differs from the local
            // playlist, so a copy that already matches is not shuffled a second time. With no
            // local playlist it is always reshuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // recyclerView is set in onCreate, so it is expected to be non-null here.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    // SEQUENTIAL resets the shuffle icon and tints it with the secondary color. SHUFFLE keeps the
    // current drawable and tints it with the primary color. Any other value gets the sequential
    // look and returns early.
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                // No drawable is set here, so the icon from the layout or from the last sequential
                // reset is kept.
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // OFF shows the plain repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon
    // and ALL_TRACKS the plain icon, both in the primary color. Any other value gets the OFF look
    // and returns early.
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                // Two tints are applied in this branch; the SRC_IN primaryColor filter set after
                // the switch is the one that stays.
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    color = primaryColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
	protected boolean getHandleCustomWindowColor() 
	{
		return false;
	}

	// Called by the base class to set up the layout, here audio_main.
	@Override
	protected void setContentView()
	{
	    // Switch to the specified content view
	    int contentViewId = R.layout.audio_main;
	    setContentView(contentViewId);
	}

	// The view is looked up once and then cached. onStop does not clear this field.
	private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
	}

	// statusText is stored even when no title view exists, so the saved state and later
	// comparisons still see the latest text.
	private void setTrackTitle(String title) {
        statusText = title;

		if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
	}

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Lowercases "Audio" and appends "_event", giving "audio_event".
    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    /*
     * Activity Lifecycle Methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager must be set before onStart registers the receivers. The controls
        // are inflated from their ViewStub before the button lookups below, saved state is
        // restored before the playlist decision because it changes the allowed playlist age, and
        // the playlist is then either built here or requested from the playlist manager.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio551131_activity_title);

        // hook up the player UI buttons
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // View.NO_ID leaves the inflated root with whatever id its own layout gives it, rather
        // than an id taken from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Lookups are skipped when the field is already set, so views cached earlier are reused.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // prepare the playlist view(s)

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is set up with a fixed size and given a vertical LinearLayoutManager, which
        // saveListState and restoreListScroll rely on.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 value is replaced, so a color that was already set is kept.
        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        boolean trackInfoPending = false;
        // trackInfoPending becomes true if the info dialog was open or a lookup was still running;
        // either case shortens the allowed age of the saved playlist below. Missing keys give
        // null, false or 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(SAVED_STATE_TRACK_INFO_GETTING_TRACK_DATA);
            trackInfoPending = trackInfoPending || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_KEY);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_POINT_KEY, 0);
            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_ANIM_WHEN_READY, false);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEEDS_REFRESH_ACTION, false);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, false);
        }

        // get some intent data, primarily for a notification launch
        {
            final Intent intent = getIntent();
            if (intent != null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
        }

        // clear this, set when returning from manager
        needsPlaylistRefresh = false;

        // If the manager is still busy from an earlier instance, no new request is sent; its
        // broadcast will reach the receivers registered in onStart. The flags are computed only on
        // a fresh start, because after recreation they come from the bundle.
        if (Audio551131_PlaylistManager.isBusyLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio551131_track_types,
                        R.array.Audio551131_track_files);
            }
            // startRefreshAnimation only records the request at this point, since the menu is not
            // yet built; onCreateOptionsMenu starts it later.
            if (Audio551131_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {

            // Expandable playlists always get the refresh action and are loaded asynchronously.
            // Other playlists are built directly from the four resource arrays, so the list is
            // filled before onCreate returns.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio551131_track_types,
                    R.array.Audio551131_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old, unless track info is being shown
                long interval = 86400000L;
                if (showingTrackInfo || trackInfoPending) {
                    interval = 0;
                }
                // 86400000 ms is 24 × 60 × 60 × 1000, or one day. The interval is 0 when the info
                // dialog is open or a lookup is pending.
                loadPlaylistWithMaxAge(interval);
            } else {
                // The expander takes the playlist's name, the file, title, description and type
                // arrays, the saved shuffle and repeat modes, and this class's name as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio551131/playlist_2";
                expander = expander.withResources(this,
                        R.array.Audio551131_track_files,
                        R.array.Audio551131_track_titles,
                        R.array.Audio551131_track_descriptions,
                        R.array.Audio551131_track_types);
                // AUTOMATIC is also the expand mode used by expandPlaylist, so both paths build
                // their playlist the same way.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad layout
        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad is loaded into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdLoader.load(this, contentAdLayout);

        // Records the display's rotation when the activity is created.
        Display display =  ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // This applies the default theme color per platform.
        applyThemeColor(-1);
    }

    // Binds the audio service (with START action and player type 0) and the cache service, then
    // registers the four receivers. Each step is guarded by its flag or by a null receiver field,
    // matching onStop, which clears them. updateServiceUi runs at the end, before any connection
    // callback has arrived, so the controls first show the no-track state.
    @Override
    public void onStart() {
        super.onStart();
        // The player type is refreshed from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService while the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to the service via intent
            Intent intent = new Intent("com.mivorio.dev842139.app993482.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheServiceBound becomes true only inside the connection callback.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens for the cache service's status, downloaded and deleted broadcasts; each one
        // triggers a full cache resync.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev842139.app993482.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Broadcasts that arrive while the activity is stopped are missed, because onStop
        // unregisters this receiver; updateServiceUi reads the service state again when the
        // activity starts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993482.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app993482.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app993482.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app993482.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app993482.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993482.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app993482.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from whatever service state is known at this moment.
        updateServiceUi();
    }

    // Only expandable playlists react to a restart. If the manager's last status is EXPANDED, the
    // playlist is expanded again; if it is SAVED, the saved copy is reloaded with the one-day
    // limit. Any other status does nothing.
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            // The status belongs to the playlist manager, so it reflects work finished while this
            // activity was stopped.
            LoadStatus status = Audio551131_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    // Receives the colors picked for the toolbar. A primary value of -1 leaves the controls
    // background unchanged, and the secondary value goes to applyThemeColor, where -1 again means
    // "use the theme".
    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int secondarySwatchColor) {
        // -1 means no primary swatch color is available.
        if (primarySwatchColor != -1) {
            toolbarColor = primarySwatchColor;
            LinearLayout root = (LinearLayout) findViewById(R.id.music_controls);
            if (root != null) {
                root.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(secondarySwatchColor);
    }

    private int toolbarColor;

    // Chooses primaryColor from the swatch, or else from the toolbar theme's foreground color.
    // secondaryColor starts equal to primary and is then replaced by the theme's secondary
    // foreground, with primary passed as its default. If there is no toolbar theme and the
    // argument is -1, primary keeps its earlier value (white with alpha 0xDF at first) and
    // secondary equals it.
    private void applyThemeColor(int secondarySwatchColor) {
        // Default primary color
        if (secondarySwatchColor == -1) {
            // A resource id of 0 means the theme defines no toolbar_theme attribute.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                secondarySwatchColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = secondarySwatchColor;
            }
        } else {
            primaryColor = secondarySwatchColor;
        }

        // If the theme lookup below finds no toolbar_theme, secondary stays equal to primary.
        secondaryColor = primaryColor;

        // Default secondary color
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondarySwatchColor = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme), secondaryColor);
            secondaryColor = secondarySwatchColor;
        }

        // Play, pause, previous, next, the title and both time labels take the primary color; the
        // shuffle and repeat indicators take the secondary color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    // These are managed dialogs: onCreateDialog runs once per id until removeDialog is called,
    // while onPrepareDialog runs on every showDialog. That is why the content is filled in later.
    // Id 2 is the track info dialog built around trackInfoView, and id 3 is the "getting track
    // info" spinner.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // trackInfoView is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Set this flag to false since we are dismissing the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Set this flag to false since we are dismissing the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Cancelling the spinner cancels the lookup and removes the dialog, so the next
            // showDialog(3) builds a fresh one. If no task is running, the cancel listener does
            // nothing.
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // The task reference and the pending item are both cleared, so a later recreation
                // does not restart this lookup.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @SuppressWarnings("deprecation")
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /** The track-info load has ended: no task is pending. */
    void clearTrackInfoState() {
        metadataTask = null;
    }

    /** Dialog 2 opens at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** No item waits for its track info. */
    void clearPendingRequest() {
        pendingTrackItem = null;
    }

    // May be called from a task callback. The task and pending item are cleared on the calling
    // thread, and all UI work is posted to the main handler: removing the spinner, building the
    // title and shoutcast text, storing the track info fields and showing dialog 2.
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        pendingTrackItem = null;

        // handler is final and assigned when the activity is constructed.
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Dismiss the "Getting track info." dialog.
                    removeDialog(3);

                    // With no usable result, only the item's title and description are shown.
                    String title = item.title;
                    String description = "";

                    // if there's a non-empty result, take the metadata from it.
                    if (result != null && result != LoadResult.empty()) {
                        // Only reached when result is non-null and is not the same object that
                        // LoadResult.empty() returns, since the two are compared by reference. The
                        // song title is added under the item title after a blank line, for example
                        // "Radio", a blank line, then "Tune".
                        String separator = System.getProperty("line.separator");
                        description = result.getSongTitle();

                        // An empty song title leaves the title as the plain item title.
                        if (description.length() > 0) {
                            title = item.title + separator + separator + description;
                        }

                        // Generate the description shoutcast info.
                        description = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // This branch sets the same title the variable already holds.
                        title = item.title;
                    }

                    // Album, artist and year are set empty, so onPrepareDialog hides those
                    // sections; scroll is reset so the dialog opens at its top.
                    trackInfoTitle = title;
                    trackInfoShoutcast = description;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set this flag to true in order to detect pending dialogs.
                    showingTrackInfo = true;

                    // The flag must be true before showDialog, because onPrepareDialog fills the
                    // content only when it is set.
                    showDialog(2);

                    final String html = item.url;
                    isNewBadHtml(html);
                }
            });
        }
    }

    // Gives true for any non-null URL that differs from lastBadHtml, and false for null or for an
    // equal URL. While lastBadHtml is null, every non-null URL counts as new.
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Content of the track info dialog. All of it is saved in the bundle, so the dialog can be
    // shown again with the same text after recreation.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;


	// Id 2 fills each section of the info view, hiding the heading, divider and text of any empty
	// section. Id 3 starts the lookup for pendingTrackItem. Because managed dialogs are shown
	// again after recreation, a restored pendingTrackItem restarts its lookup here.
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
            // Show the track info
            case 2:
                // When the flag is false, the dialog is shown with whatever it displayed last
                // time.
                if (showingTrackInfo) {
                    // Handle track info:
                    if (trackInfoView != null) {
                        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (title != null) {
                            // An empty or null title shows track_has_no_title instead.
                            title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        
                        View heading, line;
                        TextView text;

                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        // Each section follows the same rule: a null or empty value hides all
                        // three of its views, and a non-empty value shows them with the text.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);

                        // Only the description section restores a scroll position, since it is the
                        // one that can be long enough to scroll.
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling before that has no effect.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // need to start the metadata query here
                final AudioItem item = pendingTrackItem;
                // Without a pending item, for example after the lookup finished before recreation,
                // the spinner is removed.
                if (item != null) {
                    // Live streams are queried with a Downloader unless their URL equals
                    // lastBadHtml, in which case empty info is shown at once.
                    if (item.source.isLive()) {
                        final String uri = item.url;
                        // A repeatable URL is any non-null one that differs from lastBadHtml.
                        boolean repeatable = isNewBadHtml(uri);
                        if (repeatable) {
                            pendingTrackItem = item;
                            Downloader task = new Downloader(new Audio551131_ProgressCallback(this, item));
                            metadataTask = task;
                            task.execute(uri);
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        // Non-live items are looked up through a track info callback: asset files
                        // are read locally and any other URL is read as a stream.
                        pendingTrackItem = item;
                        TrackInfoListener loader = new Audio551131_TrackInfoCallback(this, item);
                        // Assets are opened relative to the playlist folder when one is set. For
                        // example, folder "audio" and url "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            final LocalInfoTask task = new LocalInfoTask(loader);
                            metadataTask = task;
                            try {
                                final String uri = item.url;
                                String audioFile = uri;
                                // A null or empty folder leaves the item URL unchanged as the
                                // asset path.
                                String playFolder = playlist != null ? playlist.folder : null;
                                if (playFolder != null && !"".equals(playFolder)) {
                                    audioFile = playFolder + "/" + audioFile;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(audioFile);
                                task.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the spinner is replaced by an error toast naming the track.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    final Runnable showDialog = new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.error_cannot_get_file_size, item.title));
                                        }
                                    };
                                    handler.post(showDialog);
                                }
                            }
                        } else {
                            // Items that are neither live nor assets pass their URL to a
                            // StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(loader);
                            metadataTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // Cancel the dialog if there is no pending track item.
                    if (handler != null) {
                        // Removal is posted, so it happens after the current showDialog call
                        // finishes rather than inside this prepare callback.
                        final Runnable hideDialog = new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        };
                        handler.post(hideDialog);
                    }
                }
                break;
		}
	}

    // Before API 23 (M) this check always passes, so the settings screen step is skipped.
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    // Gives false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. With no manager
    // at all the device is treated as having telephony.
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ? true : false;
    }

    // Shared storage counts only in the MEDIA_MOUNTED state; read-only and every other state fail
    // this check.
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Holds -1 until onCreate stores the display's rotation.
    private int displayRotation = -1;

    // Stores the action and track first, so the permission result callback knows what to do.
    // Without the storage permission it shows an explanation if the platform asks for one,
    // otherwise it requests the permission directly; the result arrives in
    // onRequestPermissionsResult. With the permission already granted it sets the sound now and
    // clears the pending values.
    private void ensureStoragePermissionThen(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // The request code is the MENU_* constant, which onRequestPermissionsResult switches on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // once the user confirms.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // The same listener serves both buttons, so the button constant
                            // decides: OK requests the permission, and Cancel or any other button
                            // drops the pending action.
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Audio551131.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // The callback method gets the result of the request.
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // Listen for the response in onRequestPermissionsResult callback.
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // requestCode selects the sound type; any other value leaves nothing set but still
                // clears the pending values.
                case MENU_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case MENU_NOTIFICATION: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case MENU_ALARM: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared after the action, so a later permission callback cannot repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Shows an explanation; OK opens the system write-settings screen for this package with
    // request code 50. The pending values stay set while that screen is open, and onActivityResult
    // uses them to continue with the storage permission step.
    private void requestWriteSettingsThen(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Show an explanation to the user; the settings screen is opened
        // once the user confirms.

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            // The result comes back in onActivityResult under code 50, which
                            // checks the permission again rather than reading resultCode.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Launch the system settings screen for this app
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings entry for this app only.
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app993482"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Checks in order: shared storage mounted, a playlist, a valid index, a track that is not
    // live, and telephony (needed only for ringtones). It then hands the item, the playlist folder
    // and the sound type to SetRingtoneService. Each failed check shows its own toast.
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // Live streams are refused because there is no single file to install as the
                    // sound.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // Only ringtones need telephony; notification and alarm sounds are
                        // accepted on any device.
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev842139.app993482.SetRingtoneService.AUDIO_ITEM", audioItem);
                        service.putExtra("com.mivorio.dev842139.app993482.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.mivorio.dev842139.app993482.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(service);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Maps the three RingtoneManager types to their labels and throws for any other type; every
    // caller passes one of the three.
    private String getSoundTypeLabel(int type) {
        int labelResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(labelResId);
    }

    // Appends whichever of artist, album and year exist, in that order, in parentheses after the
    // title. For example, "Song" with artist "A" and year "1999" gives "Song (A, 1999)". A
    // shareable item adds " " and its URL. A missing title falls back to the URL alone, and a null
    // item to "". The result is always wrapped in the listening_to format.
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // When none of the three exists, no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                nowPlaying = title;
                // The URL is added only for shareable items.
                if (item.isShareable()) {
                    nowPlaying += " " + item.url;
                }
            } else {
                // With no title the URL is used as it is, without the shareable check.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        // The format string is applied even when nowPlaying is empty.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    // Null or empty messages are ignored. The first call creates the Toast and later calls change
    // its text and show it again.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


	/*
	 * UI Button Click Handlers
	 */
	@Override
	@SuppressWarnings("deprecation")
    public void onClick(View view)
	{
        // Play hands our playlist to the service and starts at the playlist's current index, or 0
        // when there is no playlist. Pause and stop send service intents. Previous and next go to
        // the service only while it holds this playlist; otherwise they move the local current
        // index and redraw, without playback. Shuffle toggles and repeat cycles OFF, ONE_TRACK,
        // ALL_TRACKS, then back to OFF, each with a toast.
        if (view != null) {

            Intent playIntent;

            final int id = view.getId();
            // Play replaces whatever playlist the service held, even one from another screen.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // The current index chooses the starting track, so moving with previous/next
                    // while stopped changes where play starts.
                    playIntent.putExtra("com.mivorio.dev842139.app993482.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    playIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    playIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
                }

            } else if (id == R.id.prev) {
                // When the service holds another playlist, only the local selection moves.
                if (isThisPlaylistPlaying()) {
                    playIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isThisPlaylistPlaying()) {
                    playIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read back from preferences, so the toggle flips the last
                // saved value.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    // shuffle is off --> turn it on
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // shuffle is on --> turn it off
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF; any other value changes nothing.
                final RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
	}

	// The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
	// info, 11 download and play, 12 download, 13 cancel the download, 14 and 15 play, 16 pause,
	// 17 stop, 18 restart, 19 delete), and the item id carries the track position.
	// onContextItemSelected decodes both. The ringtone entry needs telephony. An invalid position
	// gets no entries at all.
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id, so onContextItemSelected can find
        // the track again.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices reported without telephony, which matches
            // the check in setAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Playback of this row, and its download
            boolean cached = item != null && audioCacheService != null && audioCacheService.isInCache(item.url);
            // When this row is the service's current track and the service holds a track, the
            // entries are pause (only while playing), stop and restart; otherwise a single play
            // entry is shown.
            if (audioService != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)
                    && audioService.hasTrack()) {
                if (audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            } else {
                // Group 15 marks a cached track and group 14 a track that is not cached; both play
                // it the same way.
                menu.add(cached ? 15 : 14, position, 0, R.string.audio_context_menu_play);
            }
            // Cacheable rows get one download-related choice by state: queued or downloading
            // offers cancel, cached offers delete, and anything else offers download-and-play plus
            // download.
            if (item != null && item.isCacheable()) {
                CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
                // Without a bound cache service, the state is treated as NONE.
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
	}

    // Row clicks play the row through playTrack; the analytics getters are called afterwards.
    @Override
    public void onTrackClick(int position) {
        // Launch service to start playing this track
        if (position < 0) {
            // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
            return;
        }

        // Start playback on the track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Moves the local current index, then, only if the adapter returns an item for the position
    // and the service is known, hands our playlist to the service and sends a play intent with the
    // position. With no service bound yet, it binds using the play intent; otherwise it refreshes
    // the controls.
    private void playTrack(int position) {
        // Update the playlist to the current track
        if (playlist != null) {
            // The current index moves even when no playback can start, so the list highlight still
            // follows the click.
            playlist.setCurrentIndex(position);
        }

        // Start playback on the item at the specified position
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter or an item at that position, nothing
        // is played.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setStopAfterCurrent(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev842139.app993482.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached title view makes updateServiceUi fetch the now-playing text
            // again.
            trackTitleView = null;

            // Refresh the view and the play buttons
            if (!serviceBound) {
                // The flag is set before bindService so onStart does not bind a second time.
                serviceBinding = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateServiceUi();
            }
        }
    }

    // True whenever the service's playlist has the same id as ours, whether the audio is playing,
    // paused or stopped. It is false when either side is null.
    private boolean isThisPlaylistPlaying() {
        return (audioService != null && playlist != null) ? playlist.hasSameId(audioService.getPlaylist()) : false;
    }

    // The refresh animation is the refresh item's action view: collapsing it ends the animation,
    // and any deferred start request is dropped.
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // If the item does not exist yet, only the request is recorded for onCreateOptionsMenu to
    // carry out.
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

	/*
	 * Update the Now Playing area view and buttons 
	 * with the currently selected item's data
	 */
	private void updateServiceUi() {
        // seekBar is looked up on every call because onStop clears it; a layout without a seek bar
        // makes the whole method do nothing. When the service is absent or holds another playlist,
        // the controls are reset to the no-track state; otherwise they are filled from the service
        // and the progress loop is started.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The row highlight is redrawn so no row stays marked as current.
            if (audioService == null || !isThisPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTrackTitleBlink();
                // tell the adapter to invalidate current (none) highlight
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Without a prepared track, the bar is enabled but stays at 0.
                if (audioService.hasTrack()) {
                    // the player has been prepared before; query service to retrieve data
                    seekBar.setMax(audioService.getDuration());
                    // populate the title of the track if we don't know it, the service
                    // broadcast may have set one.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is fetched only when no title view is cached or the shown text
                        // is missing or no_track, so text set by a broadcast is kept.
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    // get and set the correct player progress, should match the service
                    final int seek = audioService.getPosition();
                    // -1 from getPosition or getDuration shows "0:00".
                    String when = "0:00";
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        when = TimeFormatter.format(seek);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(when);
                    // getDuration is also used as the bar's maximum above, so progress values are
                    // in the same units as the position.
                    final int time = audioService.getDuration();
                    String total = "0:00";
                    if (time != -1) {
                        total = TimeFormatter.format(time);
                    }
                    setTotalTimeText(total);
                    // Keep the progress updated while playing
                    if (audioService.isPlaying()) {
                        // The one-second updater keeps reposting itself for as long as isPlaying
                        // is true.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek. While the service holds another playlist, a drag moves
                // just the time label and not the audio.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isThisPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
	}

    // Exactly one of play and pause is visible. Pause shows only when the caller says playing and
    // the service holds this playlist.
    @SuppressWarnings("deprecation")
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service playing another screen's playlist still shows play here.
        boolean playing = isPlaying && isThisPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Stops the blinker and forces the time visible, so it cannot stay hidden if a blink stopped
    // mid-cycle. This is skipped when the time view was never looked up.
    private void hideTrackTitleBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Attaches the adapter the first time and later only swaps its playlist. It then restores the
    // scroll position and resyncs the cache, and finally uses up any pending autoplay or refresh
    // request once both the playlist and the service exist.
    private void refreshPlaylistView() {
        // Attach or refresh the adapter, then start any playback that was requested
        // before the playlist was ready.
        if (recyclerView == null) return;
        // The adapter is created with this activity as its click, context menu and listener owner,
        // and with the activity's own row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio551131));
        } else {
            // Just replace the data in the existing adapter
            final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position restored here was last saved by saveListState.
        restoreListScroll();
        syncCache();

        // Without the service, both requests stay pending until onServiceConnected handles them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisTheServicePlaylist = playlist.hasSameId(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on another playlist. A service that is playing, or paused on
                // this playlist, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isThisTheServicePlaylist) {
                    playTrack(autoPlayTrack);
                }

                // The autoplay index is cleared even when playback did not start, so it is only
                // ever tried once.
                autoPlayTrack = -1;
            } else {
                // Without a refresh request, the method returns here and the flag is left as it
                // is.
                if (!needsPlaylistRefresh) {
                    return;
                }
                boolean isThisTheServicePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThisTheServicePlaylist) {
                    playTrack(0);
                }
            }

            // Both request flags are cleared after the attempt, whether or not playback started.
            needsPlaylistRefresh = false;
        }
    }

    // Saves the first fully visible row, the playlist's playback state name and its current index
    // in the activity's own preferences. commit() writes synchronously.
    private void saveListState() {
        if (layoutManager == null) return;
        int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1), for example on an empty list, is saved as 0.
        if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
            firstCompletelyVisible = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, firstCompletelyVisible);
                if (playlist != null) {
                    // Without a playlist only the scroll position is written.
                    editor.putString(PREF_KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());

                }
                editor.commit();
            }
        }
    }

    // With no saved value the list scrolls to row 0.
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstCompletelyVisible = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstCompletelyVisible);
            }
        }
    }

    // The repeat and shuffle preferences live in this file, separate from the list state in
    // getPreferences.
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME_BASE, MODE_PRIVATE);
    }

    // Reads the saved name, defaulting to "OFF". Enum.valueOf throws IllegalArgumentException for
    // a name that is not a constant of RepeatMode. null is returned only when getPrefs yields
    // null.
    private RepeatMode loadRepeatModePref() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String def = RepeatMode.OFF.name();
            repeatMode = RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, def));
        }
        return repeatMode;
    }

    private ShuffleMode loadShuffleModePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String def = ShuffleMode.SEQUENTIAL.name();
            shuffleMode = ShuffleMode.valueOf(prefs.getString(PREF_KEY_SHUFFLE_MODE, def));
        }
        return shuffleMode;
    }

    // The saved preference wins. The playlist's mode, the service's mode and then OFF are used
    // only when no preferences could be opened.
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Same order as getRepeatMode: the saved preference, then the playlist, then the service, then
    // SEQUENTIAL.
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Builds a playlist shell with the name, saved modes and owner, and stores it in the manager's
    // static slot before sending the EXPAND intent. The intent carries the four resource array
    // ids, the file name and a flag to save after expanding. The result arrives as a
    // PLAYLIST_EXPANDED or ERROR broadcast, and the refresh animation runs until then.
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio551131_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio551131/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        // The shell must be stored before startService, because the manager works on the current
        // playlist held in its static slot.
        Audio551131_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551131_track_files);
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551131_track_titles);
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551131_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551131_track_types);
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME", "Audio551131_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Started after the intent is sent, so the animation shows while the manager works.
        startService(intent);
        startRefreshAnimation();
    }

    // Asks the manager to read the saved playlist file if it is no older than maxAgeMillis.
    // Success arrives as PLAYLIST_LOADED; otherwise PLAYLIST_NOT_LOADED triggers expandPlaylist.
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.action.LOAD",
                null, this, Audio551131_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME", "Audio551131_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // The manager saves whatever playlist is in its static slot, so this activity's playlist is
    // placed there before the SAVE intent starts.
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.action.SAVE",
                null, this, Audio551131_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME", "Audio551131_playlist.json");
        Audio551131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Gives false without a bound cache service or with a null or empty name; otherwise it checks
    // that the file at the cache service's path exists.
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFile(fileName)).exists();
    }

    @Override
	public void onStop() 
	{
		// Undoes onStart in reverse: the playlist is saved (for expandable playlists, unless the
		// manager is already saving), the cache sync is cancelled, the cache service is unbound
		// and its receiver unregistered, the audio service is unbound and the other three
		// receivers unregistered, and views that callbacks touch are cleared.
		super.onStop();

		// save out the playlist if necessary
        if (playlistExpandable && !Audio551131_PlaylistManager.isBusySaving(this)) savePlaylist();

        // cancel background cache sync
        if (cacheSyncTask != null ) {
            // A sync cancelled here skips its redraw in onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // audioCacheService is set to null so later code, such as the menu actions, falls back to
        // sending intents to the cache service.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Both flags are checked, so a bind still waiting for its connection is also released.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// clear out views so that they can't get leaked
		trackTitleView = null;
		// With seekBar cleared, the progress updater and the position broadcasts stop touching the
		// bar.
		seekBar = null;
        
        // A refresh animation left running is collapsed, and any deferred start is dropped.
        stopRefreshAnimation();
	}

    // Set in onCreate and used to register and unregister every receiver.
    private LocalBroadcastManager broadcastManager;

    // Handles the audio service's broadcasts only while the service holds this playlist; all
    // others are ignored. State changes update the controls and redraw the highlight, position
    // changes move the bar, text changes set the title, and errors show their message as the
    // title.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is read first, but the ownership check below decides whether anything
            // happens.
            String action = intent.getAction();
            if (!isThisPlaylistPlaying()) return;
            if ("com.mivorio.dev842139.app993482.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app993482.extra.PLAYER_TYPE", 0);
                // The extra carries a PlaybackState name that is converted with valueOf.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track resets the bar and time, shows pause, and takes the title from
                    // the service because the service may have just started.
                    case Preparing:
                        // service may be new, get text from service
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stopped player blanks the title, unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTrackTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh restarts the progress loop and updates title, duration and
                    // position.
                    case Playing:
                        updateServiceUi();
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        break;
                    // Pause leaves the position as it is and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // tell the adapter to update current highlight based on service state
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app993482.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while seekBar is null, for example after onStop.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev842139.app993482.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev842139.app993482.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While the service is stopped, a non-empty text
                // becomes blank unless the title already reads no_track.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev842139.app993482.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.mivorio.dev842139.app993482.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Runs through the playlist on a background thread and brings each track's cache record up to
    // date with the files on disk, the network state and the current playback. It returns a
    // Boolean telling onPostExecute whether the list must be redrawn. syncCache sets activity
    // before execute.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by syncCache before execute; doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio551131 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Returns false at once without a playlist or a cache service. With the audio service it
         * also updates playing states and auto-queued downloads; without it only the file checks
         * run. The loop stops early if the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean needsUpdate = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return needsUpdate;
            }
            // Both network flags are read once per run and used for every track.
            boolean hasNetworkConnection = NetworkUtils.isConnected();
            boolean isAutoQueueEnabled = NetworkUtils.isAutoQueueEnabled();
            if (activity.audioService != null) {
                boolean isThisPlaylistPlaying = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                // When another playlist is playing, AudioItem.empty() is compared with each row
                // instead of the service's current item.
                AudioItem playingAudioItem = isThisPlaylistPlaying ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Cancellation is checked before each track, so a newer sync stops this one
                    // within one item.
                    if (isCancelled()) break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.url;
                        boolean thisItemIsPlaying = item.isSameAs(playingAudioItem);
                        // Tracks without a cache record skip the file checks but can still get a
                        // playing state below.
                        if (activity.audioCacheService.hasItem(uri)) {
                            // check that cached files still exist where the cache records say
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned record is marked out of cache unless there is a network
                            // connection and its file exists; a pinned record that passes is left
                            // unchanged.
                            if (cacheItem.pinned) {
                                if (!(hasNetworkConnection && activity.cachedFileExists(cacheItem.filePath))) {
                                    activity.audioCacheService.setInCache(uri, false);
                                    needsUpdate = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // A downloaded record is marked in cache when the network is up
                                // and the file exists, and otherwise reset to NONE; either way the
                                // list is redrawn.
                                if (hasNetworkConnection && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.audioCacheService.setInCache(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheState.NONE);
                                }
                                needsUpdate = true;
                            }
                            // The state is read from the record fetched before the updates above.
                            CacheState state = cacheItem.state;
                            // With auto-queue on, queued tracks that are cacheable and not live
                            // start downloading; this does not by itself request a redraw.
                            if (isAutoQueueEnabled && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!isThisPlaylistPlaying || !thisItemIsPlaying)) {
                                // The item is not playing: ensure playing states are cleared
                                activity.audioCacheService.setState(uri, CacheState.STOPPED);
                                // A PLAYING or STREAMING state on a track that is not the current
                                // service track is changed to STOPPED.
                                needsUpdate = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service leaves its state alone.
                        if (isThisPlaylistPlaying && thisItemIsPlaying) {
                            // update the state of the track for this item in the cache
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheState.PLAYING);
                                }
                                needsUpdate = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheState.PAUSED);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service, only the pinned and downloaded file checks run.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.url;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (!(hasNetworkConnection && activity.cachedFileExists(cacheItem.filePath))) {
                                    activity.audioCacheService.setInCache(uri, false);
                                    needsUpdate = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (hasNetworkConnection && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.audioCacheService.setInCache(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheState.NONE);
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }
            // Boxed so AsyncTask can return it as an Object.
            return Boolean.valueOf(needsUpdate);
        }

        /**
         * Redraws the list only when the run was not cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Object resultObject) {
            Boolean result = (Boolean) resultObject;
            // A cancelled run has been replaced by a newer one or stopped in onStop, so its result
            // is dropped.
            if (!isCancelled()) {
                boolean needsUpdate = result.booleanValue();
                if (needsUpdate) {
                    // update the adapter
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // Every cache broadcast it is registered for (status change, downloaded, deleted) starts a
    // full resync.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast replaces any sync still running with a new one.
            syncCache();
        }
    }

    /** Brings the cache states of the list's tracks up to date, off the main thread. */
    private void syncCache() {
        // An AsyncTask instance can run only once, so each sync creates a new task after
        // cancelling the old one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // The activity reference must be set before execute, because doInBackground reads it.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist and
    // pass it to the service; LOADED also saves it again and refreshes the controls. NOT_LOADED
    // falls back to expanding, and an ERROR with ERROR_EXPANDING stops the refresh animation.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_SAVED needs no UI change and its branch is empty.
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced, because hasSameId compares with the
                // old playlist. The service counts as ours when it has no playlist or one with our
                // id.
                boolean isThisTheServicePlaylist = (audioService != null) ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)) :
                        false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is read from the manager's static slot.
                Playlist playlistLoaded = Audio551131_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {

                    playlist = playlistLoaded;

                    // The saved modes replace whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the new playlist to the service while keeping the service's current
                    // track, as done in replacePlaylistInService.
                    replacePlaylistInService(playlist);

                    // Update the UI
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist we have a copy of right here
                    savePlaylist();

                    // If the service held our earlier playlist or none, it is given the new
                    // object.
                    if (isThisTheServicePlaylist) {
                        // replace the service playlist
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    // After the swap, the controls are refreshed and the blinker restarts if the
                    // service is paused on this playlist.
                    updateServiceUi();
                    if (audioService != null) {
                        if (isThisPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the playlist is expanded from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but without saving or refreshing the controls,
                // since the manager was asked to save after expanding.
                boolean isThisTheServicePlaylist = (audioService != null) ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)) :
                        false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistLoaded = Audio551131_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {

                    playlist = playlistLoaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    replacePlaylistInService(playlist);

                    // Update the UI
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isThisTheServicePlaylist) {
                        // replace the service playlist
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Runs even when the manager's slot is empty.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev842139.app993482.Audio551131.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a LoadStatus name; only ERROR_EXPANDING causes a
                // reaction.
                String loadState = intent.getStringExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.STATUS");
                if (loadState != null) {
                    // Converted with valueOf, which throws for a name that is not a LoadStatus
                    // constant.
                    LoadStatus status = LoadStatus.valueOf(loadState);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Gives the service this playlist while keeping the track the service is on. If the service's
    // playlist equals ours, only the playback state is copied. If its id differs, the method
    // returns without touching the service. Otherwise the service's current track is found in the
    // new list and set as current before the swap. A service with no playlist simply gets the new
    // one.
    private void replacePlaylistInService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.clearPending is called first whenever the service already holds a
                // playlist.
                Playlist.clearPending();
                // The field playlist is compared here; both callers pass the field itself, so it
                // is the same object as the argument.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service busy with another screen's playlist keeps it.
                    if (!servicePlaylist.hasSameId(playlist)) {
                        return;
                    }
                    // keep the track the service is on as the current track of the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if the new list has the same track there. For
                    // example, if the service is on index 3 and the new list has that track at 3,
                    // index 3 stays.
                    if (index == -1 || !AudioItem.isSameTrack(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Otherwise the track is searched by item and then by URL; for
                            // example, a track moved to index 5 gives 5, and -1 if it is not
                            // found.
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied so the new playlist reports the service's playing, paused or stopped
                // state.
                playlist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or one with our id.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
        }
    }

    // Registered for the ringtone service's success and error broadcasts; neither branch takes any
    // action.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app993482.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev842139.app993482.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551131_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same layout as onCreate.
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // The list position is saved on every pause, so restoreListScroll sees the latest position
    // after recreation or after the playlist is reloaded.
    @Override
    public void onPause() {
        super.onPause();
        // The playlist's current index and playback state are saved with it.
        saveListState();
        retainedForConfigChange = false;
    }

    // Cancels any track info lookup and drops the pending item and the service reference before
    // the base class tears down.
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    // The item id is the row position and the group id chooses the action (see
    // onCreateTrackContextMenu). An id of -1, or any group not listed, goes to the superclass.
    // Play and download-and-play also call the analytics getters.
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            boolean trackEvent = false;
            switch (item.getGroupId()) {
                // Each sound type first makes sure system settings can be written (API 23 and up),
                // then goes through the storage permission step, which sets the sound.
                case MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // When settings are not writable, the settings screen comes first and its
                        // result then starts the storage permission step.
                        if (canWriteSettings()) {
                            ensureStoragePermissionThen(MENU_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsThen(MENU_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThen(MENU_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsThen(MENU_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThen(MENU_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsThen(MENU_ALARM, trackIndex);
                        }
                    }
                    break;
                // Shares the text built for this row, or the app's display name if that text is
                // empty.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // buildNowPlayingText wraps its result in listening_to, so this
                                // fallback applies only when that format gives an empty string.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getDisplayName(this, themeColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only sets the pending item and shows the spinner; onPrepareDialog starts the
                // lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(trackIndex);
                        if (infoItem != null) {
                            pendingTrackItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Builds a PendingIntent that tells AudioService to play this row from this
                // playlist, with the playlist id, the manager prefix, a notification title and a
                // nested PendingIntent that reloads the playlist file. The cache service fires it
                // after downloading. Without a bound cache service, the same request is sent as a
                // DOWNLOAD intent with autoplay extras.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.source.isLive()) {
                                // PendingIntent identity ignores extras, so each one gets its own
                                // request code from IdGenerator to keep it from being merged with
                                // an earlier one.
                                int requestId = IdGenerator.next();
                                Playlist activePlaylist = playlist;
                                String metadata = audioItem.title;
                                Intent folderIntent = new Intent("com.mivorio.dev842139.app993482.audio.action.PLAY", null, this,
                                        AudioService.class);
                                folderIntent.putExtra("com.mivorio.dev842139.app993482.extra.TRACK_INDEX", trackIndex);
                                folderIntent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYER_TYPE", 0);
                                if (activePlaylist != null) {
                                    folderIntent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYLIST_ID", activePlaylist.id);
                                }
                                folderIntent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio551131_PlaylistManager.getPrefix());
                                // Add the text that will be shown in the notification
                                if (metadata != null && !metadata.isEmpty()) {
                                    folderIntent.putExtra("com.mivorio.dev842139.app993482.extra.TITLE",
                                            metadata);
                                }
                                // The nested intent lets the playback request reload this
                                // activity's playlist file.
                                Intent loadIntent = Audio551131_PlaylistManager.createLoadIntent(this,
                                        "Audio551131_playlist.json");
                                folderIntent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(),
                                                loadIntent, 0));
                                // getService can return null, in which case the
                                // unable_to_start_audio_service toast is shown.
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestId,
                                        folderIntent, 0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.url, false, true,
                                                pendingIntent);
                                    } else {
                                        // The URL, the autoplay flag and the PendingIntent are
                                        // sent as extras so the cache service can start without a
                                        // binding.
                                        Intent cacheServiceIntent = new Intent("com.mivorio.dev842139.app993482.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheServiceIntent.putExtra("com.mivorio.dev842139.app993482.extra.FROM_URI",
                                                audioItem.url);
                                        cacheServiceIntent.putExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY",
                                                true);
                                        cacheServiceIntent.putExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(cacheServiceIntent);
                                    }
                                    trackEvent = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.source.isLive()) {
                                    // download without autoplay
                                    if (audioCacheService == null) {
                                        // Download without autoplay goes through the bound service
                                        // when there is one, and otherwise through an intent with
                                        // AUTOPLAY false.
                                        Intent cacheServiceIntent = new Intent(
                                                "com.mivorio.dev842139.app993482.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheServiceIntent.putExtra("com.mivorio.dev842139.app993482.extra.FROM_URI",
                                                audioItem.url);
                                        cacheServiceIntent.putExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY",
                                                false);
                                        startService(cacheServiceIntent);
                                    } else {
                                        audioCacheService.download(audioItem.url);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this entry does nothing.
                case 13:
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Both play groups behave the same; they differ only in whether the row was
                // cached.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    trackEvent = true;
                    break;
                // Pause is sent only when this row is the service's current track on our playlist.
                case 16: {
                    if (audioService != null && playlist != null) {
                        // The same ownership and current-row check guards pause, stop and restart.
                        if ((playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                            audioService.trackIndex = 0;
                            audioService.setStopAfterCurrent(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Stop follows the same rule as pause, using a local copy of the service
                // reference.
                case 17:
                    final AudioService service = audioService;
                    if (service != null && playlist != null) {
                        if ((playlist.hasSameId(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                            service.trackIndex = 0;
                            service.setStopAfterCurrent(false);
                            Intent intent = new Intent(
                                    service.getStopAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the service's current row, playback seeks to 0 and the cache priority is
                // reset to 0. For any other row, only the cache priority is reset, and only when
                // the cache service is bound. The rows are redrawn whenever something changed.
                case 18: {
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        if ((playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                            audioService.trackIndex = 0;
                            audioService.setStopAfterCurrent(false);
                            // rewind the playing track
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                // getTrackUri gives the key the cache service uses for this row.
                                audioCacheService.setPriority(playlist.getTrackUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            // rewind the saved position
                            audioCacheService.setPriority(playlist.getTrackUri(trackIndex), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            // redraw the rows
                            RecyclerView recyclerView = this.recyclerView;
                            if (recyclerView != null) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // unbound.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev842139.app993482.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app993482.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }
                        }
                    }
                    break;
                }
                // Groups not listed here are passed to the superclass.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Only play and download-and-play set this flag; the getter results are not stored.
            if (trackEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        // An item id of -1 is passed to the superclass as well.
        return super.onContextItemSelected(item);
    }

    // Both buttons use the same click listener, so the listener tells them apart by the button
    // constant. Dismissing with back or outside the dialog calls the cancel listener.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // The dialog is built and shown right away; no reference to it is kept.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener)
                .create().show();
    }

    // Carries out the pending set-as-sound action only when the first result is
    // PERMISSION_GRANTED; an interrupted request gives empty arrays and is ignored. Other request
    // codes go to the superclass. The pending values are always cleared afterwards.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // pendingTrackIndex holds the row saved when the request started.
            case MENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared in every case, so a later permission result cannot set a sound.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Code 50 returns from the write-settings screen. The permission is checked again rather than
    // reading resultCode, and if granted the pending action moves on to the storage permission
    // step.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // If the user did not grant the permission, the pending action is dropped.
                if (canWriteSettings()) {
                    // Permission was granted: if an action is pending, restart it
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermissionThen(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Stores the track info state, the refresh animation flags, the expandable flag and the title
    // text. onCreate reads them back, since onRestoreInstanceState adds nothing.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is written only when non-null; on restore, a missing key reads as null, meaning
        // no lookup was pending.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(SAVED_STATE_TRACK_INFO_GETTING_TRACK_DATA, pendingTrackItem);
        }
        // Saved even when null, so the bad-URL check survives recreation.
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no key
        // is written and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // Get the current scroll position and store it for later.
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_POINT_KEY, trackInfoScrollY);
                }
            }
        }
        // Saved even when the dialog is closed, so onPrepareDialog can show the same content after
        // recreation.
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_KEY, trackInfoTitle);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // A deferred animation request survives rotation, and the new menu then starts it.
        savedInstanceState.putBoolean(SAVED_STATE_START_ANIM_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(SAVED_STATE_NEEDS_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Called when the activity is finishing temporarily, for example when the user's device is rotated. */
    @Override
    public Object onRetainCustomNonConfigurationInstance()  {
        // onPause resets this flag to false.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}
