/*
 * Bound and started service that owns one MediaPlayer at a time and plays a Playlist's tracks by
 * index. Commands arrive as intents in onStartCommand or as calls from bound screens, and they
 * flow into play(). play() releases the old player, picks an asset, cached file or URL, and
 * prepares it asynchronously; the player's listeners then start playback, advance or fail. Every
 * change of state, track, text or position goes out as a local broadcast. Playlist managers reach
 * the running instance through a static weak reference to swap in a reloaded playlist, which may
 * also start a track left pending by PLAY.
 */
package com.mivorio.dev842139.app993482;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the current Playlist with MediaPlayer: asset tracks from the playlist's asset folder, a
 * cached file when a cache holds the track, its URL otherwise. Driven by intents (PLAY, PAUSE,
 * STOP, NEXT, PREVIOUS) and by the bound screens; tells them of changes through local broadcasts.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION = "com.mivorio.dev842139.app993482.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev842139.app993482.broadcast.";
    private static final String EXTRA = "com.mivorio.dev842139.app993482.extra.";
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running service, for the managers' statics. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** Media errors since the playlist was handed over. */
    public int trackIndex;

    MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private boolean stopAfterCurrent;
    private String nowPlayingText = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself only while Playing, so a pause, stop or failure ends the ticking at its next
     * run without an explicit removal.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /** A manager loaded a playlist: one with the same id replaces the service's own. */
    static void onPlaylistLoaded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    /** A manager expanded a playlist: one with the same id replaces the service's own. */
    static void onPlaylistExpanded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    // Called on a manager's worker thread: the service is changed on the main thread.
    private static void replacePlaylist(final Playlist loaded) {
        if (loaded == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running.get();
                if (service == null)
                    return;
                // waitedFor is true when this is the playlist a PLAY intent asked a manager to
                // load; then it replaces the service's playlist even if the ids differ.
                boolean waitedFor = loaded.id != null && loaded.id.equals(Playlist.pendingId);
                if (waitedFor || loaded.hasSameId(service.playlist)) {
                    AudioItem current = service.getCurrentItem();
                    // The reloaded list keeps the current track selected when indexOf finds it
                    // there; otherwise its own index stands, and the player itself is not touched.
                    if (current != null && loaded.indexOf(current) != -1)
                        loaded.setCurrentIndex(loaded.indexOf(current));
                    service.setPlaylist(loaded);
                }
                if (waitedFor) {
                    int index = Playlist.pendingIndex;
                    Playlist.clearPending();
                    service.play(index);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for replacePlaylist; onDestroy clears it only if no newer instance has taken
        // its place.
        running = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionTicker);
        release();
        if (running.get() == this)
            running = new WeakReference<>(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Example: a PLAY for playlist X with a load PendingIntent while playlist Y is set
            // records X and the index as pending and fires the intent, and replacePlaylist later
            // plays that index; if send fails, the pending request is dropped.
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
                // Play once the manager hands over that playlist (onPlaylistLoaded).
                Playlist.pendingId = id;
                Playlist.pendingIndex = index;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                if (title != null)
                    setNowPlayingText(title);
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    Playlist.clearPending();
                }
            } else if (state == PlaybackState.Paused && (index == -1 || playlist != null && index == playlist.getCurrentIndex())) {
                resume();
            } else if (playlist != null) {
                // Without an index the current track plays, and a current index of -1 becomes 0,
                // so a fresh playlist starts at its first track.
                play(index != -1 ? index : Math.max(0, playlist.getCurrentIndex()));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            moveTo(Playlist.AdvanceReason.MANUAL);
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: after the process is killed, the service is not recreated just to
        // replay a command.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        trackIndex = 0;
    }

    /** false: play on through the list; true: stop when the current track ends. */
    public void setStopAfterCurrent(boolean stopAfterCurrent) {
        this.stopAfterCurrent = stopAfterCurrent;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** The track plays from a URL, not from a file on the device. */
    public boolean isStreaming() {
        // streaming is not reset by stop or fail, so the state check keeps a stopped service from
        // reporting a stream.
        return streaming && state != PlaybackState.Stopped;
    }

    /** A track is loaded: playing or paused. */
    public boolean hasTrack() {
        // Preparing does not count, so getPosition, getDuration and seekTo leave the player alone
        // until it has started.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrent() : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms; -1 without a track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 without a track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            broadcastPosition();
        }
    }

    void play(int index) {
        // Releasing first keeps at most one MediaPlayer alive and stops the previous track's
        // position ticker.
        release();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrent();
        // An untitled track shows its URL instead.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        broadcast("TRACK_CHANGED", null);
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setState(PlaybackState.Playing);
                // Removing before posting keeps a single ticker chain if one is already queued.
                handler.removeCallbacks(positionTicker);
                handler.post(positionTicker);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Stop-after-current ends playback without advancing; otherwise Playlist.advance
                // decides what comes next.
                if (stopAfterCurrent)
                    stop();
                else
                    moveTo(Playlist.AdvanceReason.COMPLETED);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(getString(R.string.unable_to_play, what + "/" + extra));
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and advance.
                return true;
            }
        });
        setState(PlaybackState.Preparing);
        try {
            // Looked up before the branch: a cached file takes priority over the URL for non-asset
            // tracks, but assets never use it.
            String cached = AudioCacheService.getCachedPath(item.url);
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder when it has one: folder tour
                // and url 01.mp3 open tour/01.mp3; the descriptor is closed once setDataSource
                // returns.
                try (AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (cached != null) {
                player.setDataSource(cached);
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
            // Preparation finishes later in onPrepared; until then the state stays Preparing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures from openFd or setDataSource are reported the same way as a playback error
            // from the listener.
            fail(getString(R.string.unable_to_play, e.getMessage()));
        }
    }

    private void moveTo(Playlist.AdvanceReason reason) {
        if (playlist == null)
            return;
        playlist.advance(reason);
        // An index of -1 after advance means nothing is left to play, which ends playback.
        if (playlist.getCurrentIndex() == -1)
            stop();
        else
            play(playlist.getCurrentIndex());
    }

    private void resume() {
        // Reached only from Paused, which only pause sets while a player exists, so player is not
        // null here.
        player.start();
        setState(PlaybackState.Playing);
        handler.post(positionTicker);
    }

    private void pause() {
        // Pausing while Preparing or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
    }

    private void fail(String message) {
        // Counts failures in trackIndex, which setPlaylist resets.
        trackIndex++;
        release();
        setState(PlaybackState.Stopped);
        broadcast("ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void release() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The state is mirrored onto the playlist as well as broadcast.
        if (playlist != null)
            playlist.playbackState = newState;
        broadcast("STATE_CHANGED", new Intent().putExtra(EXTRA + "STATE", newState.name()));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast("NOW_PLAYING_TEXT_CHANGED", new Intent().putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void broadcastPosition() {
        // Sends -1 when there is no track.
        broadcast("POSITION_CHANGED", new Intent().putExtra(EXTRA + "SEEK_POSITION", getPosition()));
    }

    private void broadcast(String what, Intent extras) {
        Intent intent = new Intent(BROADCAST + what);
        // The action is the BROADCAST prefix plus the event name, with the DEFAULT category;
        // extras are merged in when given.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null)
            intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
