package com.mivorio.dev842139.app993482;

final class Audio551139$17 implements TrackInfoListener {
    final Audio551139 audio;
    final AudioItem item;

    Audio551139$17(Audio551139 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackTags trackTags) {
        // Dismisses dialog 3, fills the info fields and then shows dialog 2. Missing tags become
        // empty strings. infoReady is set before the dialog opens.
        audio.removeDialog(3);
        audio.onRequestPlayTrack();
        audio.infoTitle = item.title;
        if (trackTags != null) {
            audio.infoArtist = trackTags.artist;
            audio.infoAlbum = trackTags.album;
            audio.infoYear = trackTags.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoLocation = item.location;
        audio.onPlayStarted();
        audio.infoReady = true;
        audio.onTrackNameChanged();
        audio.showDialog(2);
    }
}
