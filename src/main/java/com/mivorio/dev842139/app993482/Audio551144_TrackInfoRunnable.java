/*
 * Runnable that shows dialog 2 for one AudioItem on an Audio551145 with no tags: title and
 * description come from the item, and all other fields are blank.
 */
package com.mivorio.dev842139.app993482;

final class Audio551144_TrackInfoRunnable
    implements Runnable
{
    final Audio551145 audio;
    final AudioItem item;

    Audio551144_TrackInfoRunnable(Audio551145 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        // Unlike the TrackInfoListener path, the pending request is cleared right after the reset,
        // before the title and description are filled in.
        audio.clearPendingRequest();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoDialog();
        // The flag is set after the dialog views are prepared and just before dialog 2 opens.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
