/*
 * Fills the activity's track-info fields for one item and shows dialog 2 after removing dialog 3.
 * Title and description always come from the item; artist, album and year come from the tags, or
 * are blank when the lookup returned null.
 */
package com.mivorio.dev842139.app993482;

final class AudioTrackInfoCallback implements TrackInfoListener {

	final Audio551145 audio;
	final AudioItem item;

	AudioTrackInfoCallback(Audio551145 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackTags result) {
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.trackInfoTitle = item.title;
		if (result != null) { 
		    audio.trackInfoArtist = result.artist;
		    audio.trackInfoAlbum = result.album;
		    audio.trackInfoYear = result.year;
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
