/*
 * Runnable for a failed track-info lookup on Audio551119: it removes dialog 3 and shows a long
 * toast.
 */
package com.mivorio.dev842139.app993482;

import android.widget.Toast;

final class Audio551119_ToastRunnable implements Runnable {
    final Audio551119 audio;

    Audio551119_ToastRunnable(Audio551119 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure instead of showing track info.
        audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
