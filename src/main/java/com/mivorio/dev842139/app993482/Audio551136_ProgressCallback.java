/*
 * Adapts Downloader's error callback to the activity: a result goes to showTrackInfo together with
 * the stored item, and for HTTP_ERROR or NO_STATUS_LINE codes the received text is kept in
 * lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev842139.app993482;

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
		if (code == Downloader.HTTP_ERROR || code == Downloader.NO_STATUS_LINE)
			activity.lastBadHtml = html;
	}
}
