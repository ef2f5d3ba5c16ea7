/*
 * Runnable for an Audio551145 whose track-info lookup failed: it drops dialog 3 and shows a long
 * toast, leaving the track-info fields as they were.
 */
package com.mivorio.dev842139.app993482;

import android.widget.Toast;

final class Audio551139_ToastRunnable implements Runnable{
    final Audio551145 audio;

    Audio551139_ToastRunnable(Audio551145 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports that track info was unavailable.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
