/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, for when
 * track info could not be obtained.
 */
package com.mivorio.dev842139.app993482;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	
	private final Audio551145 audio;
	
	UnableToGetInfoRunnable(Audio551145 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
