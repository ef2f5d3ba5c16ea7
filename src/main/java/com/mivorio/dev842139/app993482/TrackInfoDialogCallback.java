/*
 * Turns a TrackTags lookup for one AudioItem into the track info dialog. It removes dialog 3 and
 * resets the stored track info, then fills the title and description from the item and the artist,
 * album and year from the tags, and shows dialog 2.
 */
package com.mivorio.dev842139.app993482;

final class TrackInfoDialogCallback implements TrackInfoListener {
	
	private final Audio551145 audio;
	private final AudioItem item;
	
	TrackInfoDialogCallback(Audio551145 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackTags trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.trackInfoTitle = item.title;
		// When the tags are null, artist, album and year are set to empty strings, so the dialog
		// still opens with the title and description.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoDialog();
		audio.showingTrackInfo = true;
		audio.clearPendingRequest();
		audio.showDialog(2);
	}

}
