package com.mivorio.dev842139.app993482;

final class Audio551131$16 implements Downloader.ErrorCallback {


final Audio551131 audio;
final AudioItem item;

Audio551131$16(Audio551131 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
}

@Override // com.mivorio.dev842139.app993482.Downloader.ErrorCallback
public final void onResult(LoadResult dataResult) {
    audio.showTrackInfo(item, dataResult);
}

@Override // com.mivorio.dev842139.app993482.Downloader.ErrorCallback
public final void onError(String str, int i) {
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
