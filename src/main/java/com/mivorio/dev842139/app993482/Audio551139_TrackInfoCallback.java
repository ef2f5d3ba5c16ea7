/*
 * Listener holding an Audio551145 and one AudioItem: when TrackTags arrive it resets the screen's
 * track-info state, fills it from the item and the tags, and opens dialog 2.
 */
package com.mivorio.dev842139.app993482;

final class Audio551139_TrackInfoCallback implements TrackInfoListener {
    final Audio551145 audio;
    final AudioItem item;

    Audio551139_TrackInfoCallback(Audio551145 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackTags trackTags) {
        // Dismisses dialog 3, fills the info fields and then shows dialog 2. Missing tags become
        // empty strings. showingTrackInfo is set before the dialog opens.
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.trackInfoTitle = item.title;
        if (trackTags != null) {
            audio.trackInfoArtist = trackTags.artist;
            audio.trackInfoAlbum = trackTags.album;
            audio.trackInfoYear = trackTags.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // trackInfoShoutcast is emptied after either branch, so no earlier value carries over.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        // The pending request is dropped only once the dialog is prepared and flagged, right
        // before it opens.
        audio.clearPendingRequest();
        audio.showDialog(2);
    }
}
