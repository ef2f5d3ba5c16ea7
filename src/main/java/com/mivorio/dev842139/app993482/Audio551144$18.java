package com.mivorio.dev842139.app993482;

final class Audio551144$18
    implements Runnable
{
    final Audio551144 audio;
    final AudioItem item;

    Audio551144$18(Audio551144 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio551144.resetTrackInfo(audio);
        // Unlike the TrackInfoCallback path, the views are updated right after the reset, before
        // the title and path are filled in.
        Audio551144.updateTrackViews(audio);
        audio.itemTitle = item.title;
        audio.artist = "";
        audio.album = "";
        audio.genre = "";
        audio.comment = "";
        audio.itemPath = item.path;
        Audio551144.prepareTrackView(audio);
        audio.infoLoaded = true;
        audio.showDialog(2);
    }
}
