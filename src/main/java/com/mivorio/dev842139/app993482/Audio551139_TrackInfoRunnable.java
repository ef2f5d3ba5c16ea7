/*
 * Runnable holding an Audio551145 and one AudioItem that opens dialog 2 with only the item's title
 * and description, every tag field blank.
 */
package com.mivorio.dev842139.app993482;

final class Audio551139_TrackInfoRunnable implements Runnable {
    final Audio551145 audio;
    final AudioItem item;

    Audio551139_TrackInfoRunnable(Audio551145 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the tag listener but with empty tags. Here clearPendingRequest runs before the
        // info fields are filled.
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.clearPendingRequest();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The dialog is prepared only after every field is assigned, so it cannot show values left
        // from the reset or from an earlier track.
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
