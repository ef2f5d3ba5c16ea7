/*
 * Fills Audio551119's track-info fields from an AudioItem and the TrackTags a lookup returns, then
 * shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev842139.app993482;

final class Audio551119_TrackInfoCallback implements TrackInfoListener {
    final Audio551119 audio;

    final AudioItem item;

    Audio551119_TrackInfoCallback(Audio551119 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackTags tags) {
        audio.removeDialog(3);
        // The reset runs before any field is written, so the values set below are the ones dialog
        // 2 shows.
        audio.clearTrackInfoState();
        // Title and description always come from the item, so tags supply only artist, album and
        // year.
        audio.trackInfoTitle = item.title;
        // Without tags, artist, album and year are blanked so values from an earlier track do not
        // remain.
        if (tags != null) {
            audio.trackInfoArtist = tags.artist;
            audio.trackInfoAlbum = tags.album;
            audio.trackInfoYear = tags.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on every call, whether or not tags are present.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set first so the views show the new values before dialog 2 opens.
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.clearPendingRequest();
        audio.showDialog(2);
    }
}
