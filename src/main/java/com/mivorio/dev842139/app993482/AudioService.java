package com.mivorio.dev842139.app993482;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current Playlist.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
