package com.mivorio.dev842139.app993482;

final class ShowTrackDialogRunnable implements Runnable {
	
	private final Audio551137 audio;
	private final AudioItem item;
	
	ShowTrackDialogRunnable(Audio551137 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback without metadata, so only title and location are filled and the other fields
		// are blanked before dialog 2 is shown.
		audio.removeDialog(3);
		audio.unregisterReceiver();
		audio.clearPendingRequest();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoLocation = item.location;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
