package com.mivorio.dev842139.app993482;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	
	private final Audio551137 audio;
	private final AudioItem item;
	
	TrackInfoDialogCallback(Audio551137 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		audio.removeDialog(3);
		audio.unregisterReceiver();
		audio.infoTitle = item.title;
		// A null trackInfo blanks artist, album and year; the comment is always blanked.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoLocation = item.location;
		// Fields must be set before this call and before showDialog(2), so the dialog displays
		// them.
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.clearPendingRequest();
		audio.showDialog(2);
	}

}
