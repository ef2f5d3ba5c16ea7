package com.mivorio.dev842139.app993482;

final class ShowTrackDialogRunnable implements Runnable {
	
	private final Audio551145 audio;
	private final AudioItem item;
	
	ShowTrackDialogRunnable(Audio551145 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback without metadata, so only title and description are filled and the other fields
		// are blanked before dialog 2 is shown.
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
