package com.mivorio.dev842139.app993482;

final class Audio551144$17
    implements TrackInfoCallback
{
    final Audio551144 audio;
    final AudioItem item;

    Audio551144$17(Audio551144 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        // The reset comes before the fields are filled, so it cannot wipe them. A null trackinfo
        // leaves artist, album and genre empty.
        Audio551144.resetTrackInfo(audio);
        audio.itemTitle = item.title;
        if (trackinfo != null)
        {
            audio.artist = trackinfo.artist;
            audio.album = trackinfo.album;
            audio.genre = trackinfo.genre;
        } else
        {
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
        }
        audio.comment = "";
        audio.itemPath = item.path;
        Audio551144.prepareTrackView(audio);
        // infoLoaded is set before updateTrackViews and showDialog(2) run.
        audio.infoLoaded = true;
        Audio551144.updateTrackViews(audio);
        audio.showDialog(2);
    }
}
