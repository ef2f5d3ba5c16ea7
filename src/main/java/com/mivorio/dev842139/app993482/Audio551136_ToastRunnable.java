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
		// Removes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
