/*
 * Runnable that removes the activity's dialog with id 3, then shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev842139.app993482;

import android.widget.Toast;

final class Audio551136_ToastRunnable
	implements Runnable
{
	final Audio551145 activity;

	Audio551136_ToastRunnable(Audio551145 audio)
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Removes dialog 3 first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
