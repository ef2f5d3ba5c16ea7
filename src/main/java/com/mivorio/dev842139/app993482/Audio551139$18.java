package com.mivorio.dev842139.app993482;

final class Audio551139$18 implements Runnable {
    final Audio551139 audio;
    final AudioItem item;

    Audio551139$18(Audio551139 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the tag listener but with empty tags. Here onTrackNameChanged runs before the
        // info fields are filled.
        audio.removeDialog(3);
        audio.onRequestPlayTrack();
        audio.onTrackNameChanged();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoLocation = item.location;
        audio.onPlayStarted();
        audio.infoReady = true;
        audio.showDialog(2);
    }
}
