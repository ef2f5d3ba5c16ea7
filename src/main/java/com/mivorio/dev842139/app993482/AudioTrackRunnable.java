/*
 * Shows dialog 2 for one item without looked-up tags: after dialog 3 is removed and state and the
 * pending request are cleared, only the title and description are filled and the other fields are
 * left blank.
 */
package com.mivorio.dev842139.app993482;

final class AudioTrackRunnable implements Runnable {

	final Audio551145 audio;
	final AudioItem item;

	AudioTrackRunnable(Audio551145 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.clearPendingRequest();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
