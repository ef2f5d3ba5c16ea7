/*
 * Routes a download outcome for one AudioItem back to Audio551131: results go to showTrackInfo
 * with that item, and only HTTP and status-line error text is kept in lastBadHtml.
 */
package com.mivorio.dev842139.app993482;

final class Audio551131_ProgressCallback implements Downloader.ErrorCallback {


final Audio551131 audio;
final AudioItem item;

Audio551131_ProgressCallback(Audio551131 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
}

@Override
public final void onResult(LoadResult result) {
    audio.showTrackInfo(item, result);
}

@Override
public final void onError(String url, int code) {
    // Codes -3 and -1 both store the text in lastBadHtml. Every other status code is ignored.
    if (code != Downloader.HTTP_ERROR) {
        if (code != Downloader.NO_STATUS_LINE) {
            return;
        }
        // Both branches store the same value, so the latest qualifying error replaces any earlier
        // one.
        audio.lastBadHtml = url;
    } else {
        audio.lastBadHtml = url;
    }
}
}
