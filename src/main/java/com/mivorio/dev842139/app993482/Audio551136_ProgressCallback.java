package com.mivorio.dev842139.app993482;

/**
 * Forwards the track resolved for the item given at construction to the activity.
 */
final class Audio551136_ProgressCallback
	implements Downloader.ErrorCallback
{
	final Audio551145 activity;
	final AudioItem item;

	Audio551136_ProgressCallback(Audio551145 audio, AudioItem item)
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		// only the error codes -3 and -1 keep the received text
		if (code == -3 || code == -1)
			activity.lastBadHtml = html;
	}
}
