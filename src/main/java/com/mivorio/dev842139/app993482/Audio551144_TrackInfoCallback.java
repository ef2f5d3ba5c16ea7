/*
 * Listener for one AudioItem's TrackTags on an Audio551145: it clears old track-info state, sets
 * title and description from the item and the tag fields from TrackTags, then opens dialog 2.
 */
package com.mivorio.dev842139.app993482;

final class Audio551144_TrackInfoCallback
    implements TrackInfoListener
{
    final Audio551145 audio;
    final AudioItem item;

    Audio551144_TrackInfoCallback(Audio551145 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackTags trackInfo)
    {
        audio.removeDialog(3);
        // The reset comes before the fields are filled, so it cannot wipe them. A null trackInfo
        // leaves artist, album and year empty.
        audio.clearTrackInfoState();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text is never taken from the tags and is blanked on every call.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // prepareTrackInfoDialog reads the fields just assigned, so it must stay after them.
        audio.prepareTrackInfoDialog();
        // showingTrackInfo is set before clearPendingRequest and showDialog(2) run.
        audio.showingTrackInfo = true;
        audio.clearPendingRequest();
        audio.showDialog(2);
    }
}
