/*
 * Runnable for a failed track-info lookup on Audio551131: it dismisses dialog 3 and shows a long
 * toast instead of dialog 2.
 */
package com.mivorio.dev842139.app993482;

import android.widget.Toast;

final class Audio551131_ToastRunnable implements Runnable {


final Audio551131 audio;

Audio551131_ToastRunnable(Audio551131 audio) {
    this.audio = audio;
}

@Override
public final void run() {
    // Dialog 3 is dropped and a toast shown. showingTrackInfo is left unchanged.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
