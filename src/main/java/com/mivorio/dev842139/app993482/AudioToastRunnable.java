/*
 * Removes the activity's dialog 3, then shows the unable_to_get_track_info string as a long toast,
 * using the activity as its context.
 */
package com.mivorio.dev842139.app993482;

import android.widget.Toast;

final class AudioToastRunnable implements Runnable {
	
	final Audio551145 audio;

	AudioToastRunnable(Audio551145 audio) {
		this.audio = audio;
	}

	@Override
    public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
			audio, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG
		).show();           				
	}
}
