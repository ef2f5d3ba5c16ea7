/*
 * Listener that receives TrackTags for one AudioItem, copies them along with the item's title and
 * description into Audio551131's track-info fields, and shows dialog 2.
 */
package com.mivorio.dev842139.app993482;

final class Audio551131_TrackInfoCallback implements TrackInfoListener {


final Audio551131 audio;
final AudioItem item;

Audio551131_TrackInfoCallback(Audio551131 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
}

@Override
public final void onTrackInfo(TrackTags trackInfo) {
    // Dialog 3 is removed and old state is cleared before the fields are filled. Title and
    // description always come from the item. A null trackInfo leaves artist, album and year blank.
    audio.removeDialog(3);
    audio.clearTrackInfoState();
    audio.trackInfoTitle = item.title;
    if (trackInfo != null) {
        audio.trackInfoArtist = trackInfo.artist;
        audio.trackInfoAlbum = trackInfo.album;
        audio.trackInfoYear = trackInfo.year;
    } else {
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
    }
    // The Shoutcast field is blanked whether or not tags arrived, so a value from an earlier track
    // never shows here.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // prepareTrackInfoDialog runs after every field is assigned, so it reads the new values rather
    // than the cleared ones.
    audio.prepareTrackInfoDialog();
    // The display is updated and the flag set before dialog 2 is shown.
    audio.showingTrackInfo = true;
    audio.clearPendingRequest();
    audio.showDialog(2);
}
}
