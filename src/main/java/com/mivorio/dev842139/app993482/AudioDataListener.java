/*
 * Receives a download's outcome for one AudioItem: a result is handed to the activity to show that
 * item's track info, and an error of either listed kind keeps the response text on the activity.
 */
package com.mivorio.dev842139.app993482;

final class AudioDataListener implements Downloader.ErrorCallback {
	
	final Audio551145 audio;
	final AudioItem item;

	AudioDataListener(Audio551145 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult data) {
		audio.showTrackInfo(item, data);				
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Keep the response text for error codes -3 and -1.
		if (errorCode == Downloader.HTTP_ERROR 
				|| errorCode == Downloader.NO_STATUS_LINE
		) {
			audio.lastBadHtml = html;
		}
	}

}
