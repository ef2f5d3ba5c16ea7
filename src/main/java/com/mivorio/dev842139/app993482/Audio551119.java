/*
 * An activity that lists a fixed set of audio tracks, plays them through a bound playback service
 * and tracks their download state through a bound cache service. The playlist is built directly
 * from resource arrays, or, when it is expandable, obtained from a playlist-manager service that
 * loads, expands and saves a JSON file and reports back by local broadcast. onStart binds both
 * services and registers four local receivers, and onStop saves, unbinds and unregisters them, so
 * the bound flags must stay paired with those calls. Shuffle and repeat modes are kept in shared
 * preferences and applied to both the local list and the service's list. A per-row context menu
 * offers track info dialogs, setting sounds behind two permission steps, sharing, and cache
 * download and play actions.
 */
package com.mivorio.dev842139.app993482;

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
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control bar and as both the click and the context-menu
 * callback of the track list, which is why refreshPlaylistView hands `this` to the adapter three
 * times.
 */
public class Audio551119 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {

    //--------------------------------------------------------------------------------------------
    // Initialization.
    //--------------------------------------------------------------------------------------------

    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the legacy managed-dialog API: TRACK_INFO_DIALOG shows the collected track details,
     * and GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog starts the lookup that
     * later fills them.
     */
    private static final int GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound-setting request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * 86,400,000 ms is 24 hours. It is the maximum age of the saved playlist file on a normal
     * start and on onRestart; onCreate passes 0 instead when it restores an open or pending info
     * dialog.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Context-menu group ids. The sound-type values 1 to 3 also serve as runtime-permission
     * request codes, so onRequestPermissionsResult can tell which kind of sound was requested.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU = 6;
    /**
     * Group ids for the playback and cache entries of the row menu. Each menu item's group id
     * selects the action in onContextItemSelected, and its item id carries the row index.
     */
    private static final int TRACK_PLAY_PREPARE = 11;
    private static final int TRACK_DOWNLOAD = 12;
    private static final int TRACK_CANCEL_DOWNLOAD = 13;
    private static final int TRACK_PLAY = 14;
    private static final int TRACK_PREPARE = 15;
    private static final int TRACK_PAUSE = 16;
    private static final int TRACK_STOP = 17;
    private static final int TRACK_RESUME = 18;
    private static final int TRACK_DELETE = 19;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * under the "material" theme name.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved in onSaveInstanceState
     * while the dialog is open, and onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what dialog 2 shows. fillTrackInfo sets them for live streams and
     * the tag listener in onPrepareDialog sets them for files. All of them survive recreation
     * through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo", and a non-null
     * value on restore counts as restored state in onCreate.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup, if any. Cancelling the progress dialog and onDestroy both cancel
     * it.
     */
    CacheLoader pendingTask;
    /**
     * URL of the last live stream whose info lookup returned null. hasChangedHtml compares against
     * it so that the same stream skips the network fetch and shows an empty info dialog instead.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not yet resolved; onCreate fills it once from the app's accent colour, and it is
     * used when sharing falls back to the app's display name.
     */
    int accentColor = -1;
    /**
     * True while dialog 2 is open. Its OK button and its cancel listener clear it, and it is saved
     * and restored so the dialog contents can be rebuilt.
     */
    boolean showingTrackInfo;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    private AudioService audioService;
    private Audio551119.AudioServiceReceiver playerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Whether the playlist comes through the manager service. It is computed from the track-type
     * and file arrays and restored from the bundle on recreation.
     */
    private boolean playlistExpandable;
    /**
     * Consumed at most once, by onServiceConnected or refreshPlaylistView, whichever first has
     * both a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean isRetaining;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio551119.PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    private Audio551119.CacheRefreshTask refreshTask;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner should run but the refresh menu item does not exist yet;
     * onCreateOptionsMenu then expands it. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved as "NeedRefreshAction".
     */
    private boolean needsRefresh;
    /**
     * pendingRequestCode and pendingTrackIndex carry the sound type and the row through the
     * rationale dialog, the system permission prompt and the write-settings screen; -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when both have the same id, so that the two share one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reused, so a new message replaces the one on screen instead of queuing behind it.
     */
    private Toast toast;
    /**
     * The last text passed to setTrackTitle. It is compared with R.string.no_track to decide
     * whether the title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * playingColor tints the transport controls and iconColor tints the mode indicators; both
     * start as 0xDFFFFFFF and are recomputed by applyToolbarColors.
     */
    private int playingColor;
    private int iconColor;
    /**
     * serviceBound is set only by onServiceConnected. bindingStarted is set before bindService, so
     * onStart does not bind twice while a connection is in flight, and onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBound;
    private boolean bindingStarted;
    /**
     * The four menu feature flags are set to true in the constructor; onCreateTrackContextMenu and
     * onContextItemSelected both check them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * The visibility the next blink step applies to the current-time label.
     */
    private boolean blinkVisible;
    /**
     * A Handler created without an explicit looper attaches to the constructing thread's looper.
     * Android constructs activities on the main thread, so work posted here touches views on the
     * UI thread.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Blinker blinker;
    private Runnable progressUpdater;

    /**
     * Constructor.
     */
    public Audio551119() {
        streamType = PlayerType.STREAM;
        toast = null;
        playingColor = 0xDFFFFFFF;
        iconColor = 0xDFFFFFFF;
        serviceBound = false;
        bindingStarted = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        // Field defaults are assigned here in the constructor; the handler must exist before any
        // lookup callback posts to it.
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        // When the playback service connects, the seek bar is refreshed, the two playlists are
        // reconciled, and a pending autoplay may start.
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder exposes the service through serviceReference; the result is
                // null-checked below before use.
                audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
                serviceBound = true;

                // Runs before the playlists are reconciled, so the controls reflect whatever the
                // service is already doing.
                updateSeekBar();

                // A paused playback of this very playlist makes the elapsed-time label blink.
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three cases. If the service holds a non-empty list with the same id, that
                    // instance is adopted. If it holds a non-empty list with a different id,
                    // nothing changes, because another playlist owns the player. If its list is
                    // empty or null, this activity's list is handed over.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.hasSameId(servicePlaylist)) {
                            // Adopting the service's instance means later index and mode changes
                            // on either side act on one shared object.
                            playlist = servicePlaylist;
                            // Every call in this class that gives the service a playlist also
                            // resets trackIndex to 0.
                            audioService.trackIndex = 0;
                            audioService.setStopAfterCurrent(false);
                            TrackListAdapter tla = (TrackListAdapter) trackList
                                    .getAdapter();
                            if (tla != null) {
                                tla.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setStopAfterCurrent(false);
                    }

                    // An explicit track from the launching intent ("AutoPlayTrack") takes
                    // precedence over autoPlayPending. Both are cleared once used, so playback
                    // starts at most once per launch even if the service reconnects. As when the
                    // playlist arrives, autoplay never interrupts other audio.
                    boolean mayAutoPlay = audioService.isStopped()
                            || audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist());
                    if (autoPlayTrack >= 0) {
                        if (mayAutoPlay) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (mayAutoPlay) playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // The mode icons are refreshed last, after the playlist may have been swapped for
                // the service's instance.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last reference, which is why
                // playTrack rebinds when serviceBound is false.
                serviceBound = false;
            }
        };
        // Connection for the cache service, whose states drive the cache entries in the row menu
        // and the background refresh.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className,
                                                 IBinder service) {
                audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
                cacheBound = true;
                // Merges the entries of "audio_cache.dat", switches to this screen's own cache
                // file, and only then runs syncCache, so the refresh reads the switched cache.
                audioCacheService.mergeCache("audio_cache.dat");
                audioCacheService.switchCache("Audio551119_cache.dat");
                syncCache();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // The request belonged to the lost connection, so it is dropped with it.
                pendingRequest = null;
            }
        };
        // Each run of the blink runnable flips the current-time label. blinkVisible starts false,
        // so the first run hides the label and sets the flag, and the next run shows it again.
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the playback position once a second. It reposts itself only while the service
        // reports playing, so it dies out after a pause or stop, and updateSeekBar starts it
        // again.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null || seekBar == null) {
                    return;
                }

                int pos = audioService.getPosition();

                // -1 means the service has no position; the label then shows "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }

    /**
     * Builds the share text "title (album, artist, year) url" with missing parts dropped, wrapped
     * in R.string.listening_to. For example, title "Song", no album, artist "Band", year "1999"
     * and URL "U" give "Song (Band, 1999) U". With no title only the URL is used, and with neither
     * an empty string is wrapped.
     */
    private String describeTrack(AudioItem track) {
        String title = "";

        if (track != null && track.title != null && track.title.length() > 0) {
            title = track.title;
            String album = track.album;
            String artist = track.artist;
            String year = track.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Parentheses are added only when at least one of album, artist or year is non-empty,
            // so a title alone stays bare.
            if (hasAlbum || hasArtist || hasYear) {
                title += " (";

                if (hasAlbum) {
                    title += album;

                    if (hasArtist) {
                        title += ", " + artist;
                    }

                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasArtist) {
                    title += artist;

                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }

                title += ")";
            }

            // The URL is appended after the details, separated by one space.
            if ((track.hasUrl())) {
                if (title.length() > 0) {
                    title += " ";
                }

                title += track.url;
            }
        } else {
            if (track != null && track.url != null && track.url.length() > 0) {
                title = track.url;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Records the type and row before anything asynchronous, then either sets the sound at once
     * when storage permission is held, or asks for it. A refused rationale dialog or a cancel
     * clears the pending pair; a system prompt answers in onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int type, int listItemIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = listItemIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The OK handler requests with pendingRequestCode, which holds the same value as
                // type because it was stored just above.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio551119.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation is needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Only types 1 to 3 lead anywhere; the share type never comes through this method.
            switch (type) {
                case CONTEXT_MENU_RINGTONE:
                    setRingtone(listItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setRingtone(listItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    setRingtone(listItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // On the synchronous path the request is finished here, so nothing stays pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Loads the saved playlist if it is not older than the given age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles; on NOT_LOADED it falls back to expanding from
        // resources.
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev842139.app993482.Audio551119.PlaylistManager.action.LOAD", null,
                this, Audio551119_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME", "Audio551119_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Fills the dialog fields for a live stream. The song title goes under the station name after
     * a blank line, for example "Radio X", a blank line, then "Tune". The status block has five
     * lines: online or offline, current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are blanked so the dialog hides those sections.
     */
    private void fillTrackInfo(AudioItem track, LoadResult info) {
        String shoutcastText;

        // The comparison with LoadResult.empty() is by reference, so only the very object it
        // returns counts as no info.
        if (info != null && info != LoadResult.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? track.title + newline + newline + info.getSongTitle() : track.title;
            // A non-zero streamStatus is shown as online and zero as offline.
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /** Shows the live-stream info of the track. */
    void showTrackInfo(AudioItem track, LoadResult info) {
        showDialog(track, info);
    }

    /** The track-info load has ended: no task is pending. */
    void clearTrackInfoState() {
        pendingTask = null;
    }

    /** Dialog 2 opens at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** No item waits for its track info. */
    void clearPendingRequest() {
        pendingTrack = null;
    }

    /**
     * Overload distinct from Activity.showDialog(int). Pending state is cleared at once, while the
     * dialog work is posted to the handler so that it runs on the UI thread even when a lookup
     * callback calls this method.
     */
    private void showDialog(final AudioItem track, final LoadResult info) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog destroys the managed progress dialog, so the next request
                    // builds it afresh and it is not restored after recreation.
                    removeDialog(GETTING_TRACK_INFO);
                    fillTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasChangedHtml(track.url);
                }
            });
        }
    }

    /**
     * The tint shows the mode: SEQUENTIAL gets the plain icon in iconColor, SHUFFLE keeps the
     * current drawable in playingColor, and any other value resets to the plain icon in iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = playingColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, shuffling each on SHUFFLE,
     * then updates the icon, redraws the rows, stores the mode and shows an optional message. A
     * null or empty message shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no local list or hasSameOrder
            // reports that the two orders differ.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Row order or row marks may have changed, so every visible row is rebound.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Stored as the enum name under "PLAYLIST_MODE", which getSavedShuffleMode reads back with
        // valueOf.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in playingColor,
     * and ALL_TRACKS the plain icon in playingColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = playingColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = playingColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local list, the icon and the "REPEAT_MODE"
     * preference, in the same pattern as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on `which`. Back or an outside tap goes
     * to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        AlertDialog alertDlg = (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create();
        alertDlg.show();
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * its playlist has this list's id; for example, playback of another playlist leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and a file on disk at the cache path
     * the service derives from it.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFile(path)).exists();
    }

    /**
     * True for a non-null URL that is not the last failed stream; null gives false.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Second permission step, needed only where canWriteSettings is false. OK opens the system
     * write-settings page for this package, and onActivityResult then continues with the storage
     * step.
     */
    private void requestWriteSettingsPermission(int type, int listItemIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = listItemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app993482"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearPending();
                // At every caller playlist was just set to newPlaylist, so this compares the
                // service's list with the new one. Equal lists skip the index search. A different
                // list with another id returns without handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }

                    // For example, with the service at index 3 and item 3 of the new list the same
                    // track as the service's current item, 3 is kept. Otherwise the service's
                    // current item is looked up by item, then by URL. If neither finds it, the
                    // index stays -1 and the new list's index is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points to the item the service
                    // reports as current in the new list. Otherwise the item is searched for there.
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so saveListPosition stores the real state
                // for the new list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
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

    /**
     * -1 means no colour was given: playingColor then comes from the toolbar theme's foreground,
     * or keeps its old value when no toolbar theme exists. iconColor is the theme's secondary
     * foreground relative to playingColor, or equals playingColor without a theme. The two colours
     * are then applied to every control.
     */
    private void applyToolbarColors(int headerBackgroundColor) {
        if (headerBackgroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // The chained assignment also overwrites the parameter, which is not read
                // afterwards.
                playingColor = headerBackgroundColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            playingColor = headerBackgroundColor;
        }

        iconColor = playingColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme), playingColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(playingColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(playingColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(playingColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for a ringtone only, that the device has telephony. It then
     * hands the item, the playlist folder and the type to SetRingtoneService. Each failed check
     * shows its own long toast.
     */
    private void setRingtone(int listItemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(listItemIndex)) {
                item = playlist.getItem(listItemIndex);
            }

            if (item != null) {
                if (item.source.isLive()) {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(Audio551119.this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds are allowed on any device; only ringtones need
                    // a phone.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Audio551119.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app993482.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app993482.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app993482.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(Audio551119.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(Audio551119.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio551119.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached like the current-time view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local index, then starts the row through the service with a TRACK_INDEX extra.
     * Nothing is started when the adapter has no item for the row or no service reference exists
     * yet.
     */
    private void playTrack(int listItemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listItemIndex);
        }

        TrackListAdapter tla = (TrackListAdapter) trackList.getAdapter();
        AudioItem item = tla != null ? (AudioItem) tla.getItem(listItemIndex) : null;

        if (item != null && this.audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setStopAfterCurrent(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app993482.extra.TRACK_INDEX", listItemIndex);

            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar refill the title from
            // the service's now-playing text.
            titleView = null;

            if (serviceBound) {
                updateSeekBar();
            } else {
                // A reference without a live binding, as after onServiceDisconnected, is bound
                // again with the same intent; onServiceConnected then refreshes the controls.
                bindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The text is recorded even when the view is missing, so it can be saved and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(typeId);
    }

    /**
     * Publishes a playlist built with the current modes as the manager's current list, then asks
     * the manager to expand it from the four resource arrays and save the JSON afterwards. The
     * spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app993482.Audio551119.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio551119_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio551119/playlist_0";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerName = getClass().getName();
        Audio551119_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio551119_track_files);
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio551119_track_titles);
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio551119_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio551119_track_types);
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME", "Audio551119_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenuItem();
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist; then the scroll
     * position is restored and the cache states refreshed. Autoplay runs here only when both the
     * playlist and the service exist; otherwise the flags wait for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio551119));
        } else {
            TrackListAdapter tla = (TrackListAdapter) trackList.getAdapter();
            if (tla != null) {
                tla.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        syncCache();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                // Same rule as in onServiceConnected: start only when the service is stopped, or
                // paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither an explicit track nor a pending flag there is nothing to consume.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * One private preferences file keyed by a fixed name, holding the shuffle and repeat modes.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev842139.app993482.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins. getSavedRepeatMode returns the OFF default for a missing key, so the
     * playlist and service fallbacks are reached only when no preferences object exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored name matches no enum constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the activity-private "listIndex" that saveListPosition wrote, defaulting to the top
     * row.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when no row is fully visible, together with
     * the local list's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Unlike updateSeekBar, this keeps the bar enabled and leaves its maximum alone.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Checks only that the service's playlist has this list's id; the service may be playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * From API 23 the write-settings right must be granted explicitly; earlier versions always
     * have it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. When the menu has not been built
     * yet, progressRunning is set so onCreateOptionsMenu expands it later.
     */
    private void showRefreshMenuItem() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressRunning = startWhenReady;
    }

    /**
     * Clears progressRunning in both cases, so a menu built later does not restart the spinner.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Always looks the bar up again, because onStop clears it. When the service has this playlist,
     * the bar is enabled, its maximum becomes the track duration, the times and title are filled,
     * the poller starts while playing and a seek listener is installed. Otherwise everything is
     * reset to the no-track state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's text is used only when no title view is cached, no status was set,
                // or the status is the no-track text.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String time;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    time = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);

                int duration = audioService.getDuration();
                // A duration of -1 shows as "0:00".
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service still has this playlist;
                    // the label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes the local list as the manager's current playlist before starting the SAVE action,
     * with the same file name used for loading.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app993482.Audio551119.PlaylistManager.action.SAVE", null,
                this, Audio551119_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.FILENAME", "Audio551119_playlist.json");
        Audio551119_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both icons follow the getters, so the saved preferences win over the playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing until the label has been looked up; otherwise it leaves the label visible after
     * stopping.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative index, such as -1 for no adapter position, is ignored.
     */
    @Override
    public final void onTrackClick(int listItemIndex) {
        if (listItemIndex < 0) {
            return;
        }

        playTrack(listItemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The group id names the action and the item id is the row, both read
     * back in onContextItemSelected. Sound and share entries follow the feature flags, with
     * ringtone limited to phones.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listItemIndex) {
        if (playlist != null && playlist.isValidIndex(listItemIndex)) {
            AudioItem item = playlist.getItem(listItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_CONTEXT_MENU, listItemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, listItemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, listItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, listItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, listItemIndex, 0, R.string.audio_context_menu_share);
            }

            // Playback of this row, and its download
            boolean cached = item != null && audioCacheService != null && audioCacheService.isInCache(item.url);
            // The current row of the playlist the service holds, with a track loaded, gets pause
            // (only while playing), stop and restart; every other row gets play, filed under
            // TRACK_PREPARE when cached.
            if (audioService != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(listItemIndex)
                    && audioService.hasTrack()) {
                if (audioService.isPlaying()) {
                    menu.add(TRACK_PAUSE, listItemIndex, 0, R.string.audio_context_menu_pause);
                }
                menu.add(TRACK_STOP, listItemIndex, 0, R.string.audio_context_menu_stop);
                menu.add(TRACK_RESUME, listItemIndex, 0, R.string.audio_context_menu_restart);
            } else {
                menu.add(cached ? TRACK_PREPARE : TRACK_PLAY, listItemIndex, 0, R.string.audio_context_menu_play);
            }
            if (item != null && item.isCacheable()) {
                // Without the cache service the state is NONE, so the download entries are
                // offered.
                CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getItem(item.url).state : CacheItem.CacheState.NONE;
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(TRACK_CANCEL_DOWNLOAD, listItemIndex, 0, R.string.audio_context_menu_cancel_download);
                } else if (cached) {
                    menu.add(TRACK_DELETE, listItemIndex, 0, R.string.audio_context_menu_delete);
                } else {
                    menu.add(TRACK_PLAY_PREPARE, listItemIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(TRACK_DOWNLOAD, listItemIndex, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // MivorioActivity
    //--------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551119_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the theme name "material".
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if the right is now granted and a request is pending,
     * the storage-permission step continues; otherwise the pending pair is cleared. super runs for
     * every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play hands this playlist to the service and starts at its current
     * index, or at 0 without a list. Previous and next go to the service only when it has this
     * playlist; otherwise they move the local index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio551119.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app993482.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Audio551119.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio551119.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        Audio551119.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio551119.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio551119.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio551119.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes with a confirming toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
            // each.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The group id picks the action and the item id is the row; -1 rows go to super. Branches that
     * build an intent leave it in `intent`, and it is started once at the end; every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem track = null;
        Intent intent = null;
        int type = item.getGroupId();
        int listItemIndex = item.getItemId();

        if (listItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (type) {
            case AUDIO_CONTEXT_MENU:
                if (playlist != null) {
                    track = playlist.getItem(listItemIndex);

                    if (track != null) {
                        // The item must be stored before showDialog, because onPrepareDialog reads
                        // pendingTrack to start the lookup.
                        pendingTrack = track;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // Sounds need two grants: write-settings first, then storage; the pending pair
                    // carries the request across both.
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_MENU_RINGTONE, listItemIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, listItemIndex);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_MENU_NOTIFICATION_SOUND, listItemIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, listItemIndex);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(CONTEXT_MENU_ALARM_SOUND, listItemIndex);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, listItemIndex);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        track = this.playlist.getItem(listItemIndex);

                        if (track != null) {
                            String trackInfo = describeTrack(track);

                            // When the description is empty the share text falls back to the app's
                            // display name.
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        AppUtils.getDisplayName(Audio551119.this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(Audio551119.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio551119.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Builds a PendingIntent that plays this row through AudioService, carrying the index,
            // playlist id, manager prefix, title and a nested intent that loads this screen's
            // saved playlist. It is given to the cache download, directly when the service is
            // bound or through a DOWNLOAD intent with AUTOPLAY otherwise.
            case TRACK_PLAY_PREPARE:
                if (this.playlist != null) {
                    track = this.playlist.getItem(listItemIndex);
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        PendingIntent playIntent;
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct.
                        // With an equal intent and the same code, the system would reuse an
                        // existing one with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist pl = this.playlist;
                        String title = track.title;

                        Intent serviceIntent = new Intent("com.mivorio.dev842139.app993482.audio.action.PLAY", null, this,
                                AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev842139.app993482.extra.TRACK_INDEX", listItemIndex);
                        serviceIntent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYER_TYPE", 0);

                        if (pl != null) {
                            serviceIntent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYLIST_ID", pl.id);
                        }

                        serviceIntent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio551119_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev842139.app993482.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio551119_PlaylistManager.createLoadIntent(this,
                                "Audio551119_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));
                        playIntent = PendingIntent.getService(this,
                                requestCode, serviceIntent, 0);

                        if (playIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.url, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app993482.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app993482.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case TRACK_DOWNLOAD:
                if (this.playlist != null) {
                    track = this.playlist.getItem(listItemIndex);
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        // Unbound: a DOWNLOAD intent without autoplay is built and started at the
                        // end of the method.
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev842139.app993482.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app993482.extra.FROM_URI", track.url);
                            intent.putExtra("com.mivorio.dev842139.app993482.extra.AUTOPLAY", false);
                        } else {
                            this.audioCacheService.download(track.url);
                        }
                    }
                }
                break;
            case TRACK_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; there is no intent fallback.
                if (this.playlist != null && this.audioCacheService != null) {
                    track = this.playlist.getItem(listItemIndex);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.url);
                    }
                }
                break;
            // Both entries play the row; only the menu group differs by cache state.
            case TRACK_PLAY:
            case TRACK_PREPARE:
                playTrack(listItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case TRACK_PAUSE:
                // Acts only on the current row of the playlist the service holds; any other row
                // does nothing.
                if (audioService != null && this.playlist != null
                        && this.playlist.hasSameId(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(listItemIndex)) {
                    audioService.trackIndex = 0;
                    audioService.setStopAfterCurrent(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            Audio551119.this, audioService.getClass());
                }
                break;
            case TRACK_STOP:
                if (audioService != null && this.playlist != null
                        && this.playlist.hasSameId(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(listItemIndex)) {
                    audioService.trackIndex = 0;
                    audioService.setStopAfterCurrent(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            Audio551119.this, audioService.getClass());
                }
                break;
            // For the playing row it seeks to 0 and raises the row's cache priority; for other
            // rows it only raises the priority, and only when the cache service is bound. Rows are
            // redrawn when either happened.
            case TRACK_RESUME:
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.hasSameId(audioService.getPlaylist()) && this.playlist.isCurrentIndex(listItemIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setStopAfterCurrent(false);
                        audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPriority(this.playlist.getTrackUri(listItemIndex), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPriority(this.playlist.getTrackUri(listItemIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case TRACK_DELETE:
                if (this.playlist != null) {
                    track = this.playlist.getItem(listItemIndex);

                    if (track != null) {
                        // Bound: delete directly; otherwise a DELETE intent is started at the end.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(track.url);
                        } else {
                            intent = new Intent("com.mivorio.dev842139.app993482.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app993482.extra.FROM_URI", track.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // The single start point for the intents that the branches above left behind.
        if (intent != null) {
            startService(intent);
        }

        return true;
    }

    /**
     * Sets up the control bar, the list and the restored dialog state, then obtains the playlist.
     * If the manager is idle, an expandable list is loaded from its file, while any other list is
     * built from resources and shown at once. If the manager is busy, only the flags are restored
     * and the spinner is shown while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio551119_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one
            // assigned by the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean restoredState = false;
        if (savedInstanceState != null) {
            // Restored state means the info dialog was open or a lookup was pending; it changes
            // the maximum age passed to loadPlaylist.
            restoredState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredState;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoredState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved status text back into the freshly created title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, this activity starts the work itself.
        if (!Audio551119_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(Audio551119.this,
                    R.array.Audio551119_track_types,
                    R.array.Audio551119_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // 24 hours normally, or 0 when restoring an info dialog.
                loadPlaylist((!showingTrackInfo && !restoredState) ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio551119/playlist_0";
                Playlist.PlaylistExpander withResources = pe.withResources(this,
                        R.array.Audio551119_track_files,
                        R.array.Audio551119_track_titles,
                        R.array.Audio551119_track_descriptions,
                        R.array.Audio551119_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerName = this.getClass().getName();
                playlist = withResources.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the flags come from the bundle; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio551119.this,
                        R.array.Audio551119_track_types,
                        R.array.Audio551119_track_files);
                needsRefresh = playlistExpandable;
            }

            boolean expanding = Audio551119_PlaylistManager.isExpanding(this);

            if (expanding) {
                showRefreshMenuItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Starts with theme-derived colours; onToolbarSwatchReady applies the swatch colours
        // later.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 inflates the view kept in trackInfoView so onPrepareDialog can fill it; both OK and
     * cancel clear showingTrackInfo. Cancelling the progress dialog stops a running lookup and
     * drops the request.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(Audio551119.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            case GETTING_TRACK_INFO:
                progress = new ProgressDialog(this);
                progress.setMessage(Audio551119.this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Forces share into the action bar and keeps the refresh item only when needsRefresh; the kept
     * item is remembered so the spinner can run on it. A spinner requested before the menu existed
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup so its callback does not open a dialog on a destroyed screen, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat entries need a playlist; entries that are not handled fall through to super. Share
     * prefers the service's now-playing text plus its URL, then the local current track, then the
     * app name. Refresh saves the scroll position and expands again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode playMode;
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.shuffle_mode_off:
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                playMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String title = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if (track != null && track.hasUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }

                        title += track.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrent());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppUtils.getDisplayName(Audio551119.this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                // The entry shows only a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        isRetaining = false;
    }

    /**
     * Dialog 2 has five sections: title, artist, album, year, stream status and description. Each
     * heading, divider and text is shown only when its text is non-empty. GETTING_TRACK_INFO
     * starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows R.string.track_has_no_title.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll happens after the text is set and the view has
                            // laid out; scrollTo before layout would be limited by the old content
                            // height.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO) {
            // Live streams are fetched over the network unless the same URL failed last time, in
            // which case empty info is shown. Other tracks have their tags read from an asset file
            // or from the URL. With no pending track, as after recreation past a finished lookup,
            // the progress dialog is just removed.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.source.isLive()) {
                    if (hasChangedHtml(track.url)) {
                        pendingTrack = track;

                        Downloader.ErrorCallback dl = new Downloader.ErrorCallback() {
                            @Override
                            public final void onError(String url, int code) {
                                // The null result that follows marks the URL as failed.
                            }

                            @Override
                            public final void onResult(LoadResult result) {
                                if (result == null) {
                                    // A null result records the URL, so reopening this stream's
                                    // info skips the fetch.
                                    lastBadHtml = track.url;
                                }
                                showDialog(track, result);
                            }
                        };

                        Downloader d = new Downloader(dl);
                        pendingTask = d;
                        d.execute(track.url);
                    } else {
                        showDialog(track, LoadResult.empty());
                    }
                } else {
                    pendingTrack = track;

                    TrackInfoListener ll = new TrackInfoListener() {
                        // The dialog work is posted to the handler, which was created with the
                        // activity.
                        @Override
                        public final void onTrackInfo(final TrackTags tags) {
                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO);
                                        String title = tags != null ? tags.title : null;
                                        // An empty tag title falls back to the playlist title;
                                        // missing tags leave artist, album and year null, which
                                        // hides their sections.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                        trackInfoAlbum = tags != null ? tags.album : null;
                                        trackInfoArtist = tags != null ? tags.artist : null;
                                        trackInfoYear = tags != null ? tags.year : null;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    if (track.isAsset()) {
                        LocalInfoTask load = new LocalInfoTask(ll);
                        pendingTask = load;

                        try {
                            String path = track.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Asset paths are relative to the playlist folder, for example
                                // folder "audio" and URL "a.mp3" give "audio/a.mp3".
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(path);
                            load.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showDialog(track, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask load = new StreamInfoTask(ll);
                        pendingTask = load;
                        load.execute(track.url);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sm = item.getSubMenu();
            if (sm != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sm.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sm = item.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                item = sm.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types from requestRingtonePermission. A grant sets the sound for
     * the saved row; a denial or empty results, as on cancel, do nothing. The pending pair is
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
            case CONTEXT_MENU_NOTIFICATION_SOUND:
            case CONTEXT_MENU_ALARM_SOUND:
                // If the request is canceled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted; set ringtone.
                    if (requestCode == CONTEXT_MENU_RINGTONE) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    } else if (requestCode == CONTEXT_MENU_NOTIFICATION_SOUND) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, reacts to the manager's last status: EXPANDED expands again, SAVED
     * reloads the file with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            LoadStatus status = Audio551119_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is written only while the dialog is open; otherwise onCreate's default of
     * 0 applies. pendingTrack is written only when non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the playback service with a START action unless already bound
     * or binding, binds the cache service, and registers the four local receivers. Each receiver
     * is guarded by null so a repeated onStart does not register it twice; finally the controls
     * are refreshed.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.mivorio.dev842139.app993482.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app993482.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            // All three cache broadcasts lead to the same syncCache call.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev842139.app993482.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev842139.app993482.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (playerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993482.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app993482.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app993482.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app993482.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app993482.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playerReceiver = new Audio551119.AudioServiceReceiver();
            if (playerReceiver != null) {
                broadcastManager.registerReceiver(playerReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993482.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app993482.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app993482.Audio551119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app993482.Audio551119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app993482.Audio551119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app993482.Audio551119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app993482.Audio551119.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio551119.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache refresh, then
     * unbinds and unregisters everything onStart set up. Cached views are dropped so the next
     * onStart finds them again, and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio551119_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Nulled so the menu and the refresh task see an unbound cache; audioService, by
            // contrast, keeps its reference.
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (serviceBound || bindingStarted) {
            // Unbinds even when the connection never completed, because bindService was already
            // called.
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshMenuItem();
    }

    /**
     * A swatch of -1 leaves the control-bar background unchanged; the title colour always goes to
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist, keep the preferred modes, merge it
     * with the service and redraw. NOT_LOADED falls back to expanding from resources, and an ERROR
     * with ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app993482.Audio551119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean assign = true;
                // Computed before the local list is replaced: assign is true only with a service
                // that has no playlist, or one with the old local list's id.
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist))) {
                    assign = false;
                }
                // Modes are read before the switch and reapplied, so the new list takes them from
                // the preferences rather than from what it carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();
                Playlist pl = Audio551119_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Loaded lists are saved again; expanded lists are not, because the expand
                    // request already asked the manager to save.
                    savePlaylist();

                    if (assign) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev842139.app993482.Audio551119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app993482.Audio551119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean assign = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist))) {
                    assign = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();
                Playlist pl = Audio551119_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (assign) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                hideRefreshMenuItem();
            } else if (!"com.mivorio.dev842139.app993482.Audio551119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app993482.Audio551119.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev842139.app993482.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    LoadStatus status = LoadStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev842139.app993482.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app993482.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED updates the
     * controls for each state and redraws the rows, POSITION_CHANGED moves the bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app993482.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app993482.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows pause, so the button does not flicker back to
                        // play before Playing arrives.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is blanked unless it already shows the no-track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app993482.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app993482.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev842139.app993482.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track text. New text while the service is stopped and
                // some other title is showing becomes blank. For example, a stopped service
                // sending "Song" over "Old" leaves the title empty.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            } else if (!"com.mivorio.dev842139.app993482.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app993482.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev842139.app993482.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache status change reruns the whole refresh.
            syncCache();
        }
    }

    /** Brings the cache states of the list's tracks up to date, off the main thread. */
    private void syncCache() {
        // Cancellation only sets a flag that the loop checks. AsyncTask.execute runs tasks one at
        // a time on the shared serial executor, so the new task starts after the old one's loop
        // exits.
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        refreshTask = new CacheRefreshTask();
        refreshTask.activity = this;
        refreshTask.execute();
    }

    /**
     * Walks the playlist in the background and reconciles each row's cache entry with the file
     * system, the network and the player. It returns a Boolean telling whether anything changed,
     * and onPostExecute redraws the rows only then.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio551119 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean isWifi = NetworkUtils.isWifi();
                boolean isConnected = NetworkUtils.isConnected();

                if (this.activity.audioService != null) {
                    boolean isSamePlaylist = this.activity.playlist.hasSameId(this.activity.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() stands in as
                    // the current item so that no row matches it. Every PLAYING or STREAMING mark
                    // in this list then counts as stale.
                    AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistLen = this.activity.playlist.size();

                    for (int i = 0; i < playlistLen && !isCancelled(); i++) {
                        AudioItem loopItem = this.activity.playlist.getItem(i);
                        if (loopItem != null) {
                            String url = loopItem.url;
                            boolean isSameItem = loopItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);

                                // A pinned entry stays in the cache only on Wi-Fi with its file
                                // present. A downloaded entry is marked in cache under the same
                                // condition and otherwise reset to NONE; for example, a downloaded
                                // track whose file was deleted becomes NONE.
                                if (item.pinned) {
                                    if (!(isWifi && this.activity.hasCachedFile(item.filePath))) {
                                        this.activity.audioCacheService.setInCache(url, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && this.activity.hasCachedFile(item.filePath)) {
                                        this.activity.audioCacheService.setInCache(url, true);
                                    } else {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // A queued entry starts downloading again when a connection
                                // exists, but only for cacheable, non-live tracks.
                                if (isConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (loopItem.isCacheable() && !loopItem.source.isLive()) {
                                        this.activity.audioCacheService.download(loopItem.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track becomes STOPPED.
                                    if (!isSamePlaylist || !isSameItem) {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current row is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped service leaves the mark
                            // as it is.
                            if (isSamePlaylist && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; the play marks are
                    // left alone.
                    int playlistLen = this.activity.playlist.size();

                    for (int i = 0; i < playlistLen && !isCancelled(); i++) {
                        AudioItem loopItem = this.activity.playlist.getItem(i);
                        if (loopItem != null) {
                            String url = loopItem.url;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);

                                if (item.pinned) {
                                    if (!(isWifi && this.activity.hasCachedFile(item.filePath))) {
                                        this.activity.audioCacheService.setInCache(url, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && this.activity.hasCachedFile(item.filePath)) {
                                        this.activity.audioCacheService.setInCache(url, true);
                                    } else {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // A cancelled or unchanged run leaves the list as it is.
            if (!isCancelled() && updated && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
