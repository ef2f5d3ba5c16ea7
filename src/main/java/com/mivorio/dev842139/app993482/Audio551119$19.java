package com.mivorio.dev842139.app993482;

import android.widget.Toast;

final class Audio551119$19 implements Runnable {
    final Audio551119 audio;

    Audio551119$19(Audio551119 audio_arg) {
        audio = audio_arg;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure instead of showing track info.
        audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
