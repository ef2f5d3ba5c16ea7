/*
 * Runnable that replaces dialog 3 with dialog 2 for one AudioItem on Audio551119, using only the
 * item's title and description and blanking every tag field.
 */
package com.mivorio.dev842139.app993482;

final class Audio551119_TrackInfoRunnable implements Runnable {
    final Audio551119 audio;

    final AudioItem item;

    Audio551119_TrackInfoRunnable(Audio551119 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback without tags: only the title and description come from the item, and every
        // other field is blanked.
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        // Here the pending request is cleared before the fields are filled, whereas
        // Audio551119_TrackInfoCallback clears it after showingTrackInfo is set.
        audio.clearPendingRequest();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoDialog();
        // Set before dialog 2 is shown.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
