/*
 * Passes the outcome of a Downloader request for one AudioItem to the Audio551145 screen: a result
 * is shown as track info, and the message of HTTP or missing-status-line errors is kept in
 * lastBadHtml.
 */
package com.mivorio.dev842139.app993482;

final class AudioItemProgressListener implements Downloader.ErrorCallback {
	
	private final Audio551145 audio;
	private final AudioItem item;
	
	AudioItemProgressListener(Audio551145 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Error codes other than these two are ignored.
		if (errorCode == Downloader.HTTP_ERROR || errorCode == Downloader.NO_STATUS_LINE) {
			audio.lastBadHtml = errorMessage;
		}
	}

}
