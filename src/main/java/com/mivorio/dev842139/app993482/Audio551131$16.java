package com.mivorio.dev842139.app993482;

final class Audio551131$16 implements Downloader.ProgressListener {


final Audio551131 audio;
final AudioItem item;

Audio551131$16(Audio551131 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
}

@Override // com.mivorio.dev842139.app993482.Downloader.ProgressListener
public final void onResult(DataResult dataResult) {
    audio.showTrackInfo(item, dataResult);
}

@Override // com.mivorio.dev842139.app993482.Downloader.ProgressListener
public final void onStatus(String str, int i) {
    // Codes -3 and -1 both store the text in lastBadHtml. Every other status code is ignored.
    if (i != -3) {
        if (i != -1) {
            return;
        }
        audio.lastBadHtml = str;
    } else {
        audio.lastBadHtml = str;
    }
}
}
