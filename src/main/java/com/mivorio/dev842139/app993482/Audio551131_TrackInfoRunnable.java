/*
 * Runnable that opens dialog 2 for one AudioItem on Audio551131 without any tags: title and
 * description come from the item, and every other field is empty.
 */
package com.mivorio.dev842139.app993482;

final class Audio551131_TrackInfoRunnable implements Runnable {


final Audio551131 audio;
final AudioItem item;

Audio551131_TrackInfoRunnable(Audio551131 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
}

@Override
public final void run() {
    // This is the same as the null-trackInfo case, except that the progress indicator is hidden
    // before the fields are filled.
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
    // The flag is set after the dialog is prepared and before showDialog(2), in the same order as
    // the listener path.
    audio.showingTrackInfo = true;
    audio.showDialog(2);
}
}
