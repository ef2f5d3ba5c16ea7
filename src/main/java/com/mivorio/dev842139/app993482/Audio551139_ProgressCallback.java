/*
 * Download callback for one AudioItem that holds an Audio551145: a result goes with the item to
 * its showTrackInfo, and HTTP or status-line error text is kept in its lastBadHtml.
 */
package com.mivorio.dev842139.app993482;

/**
 * Forwards load results to showTrackInfo.
 */
final class Audio551139_ProgressCallback implements Downloader.ErrorCallback {
    final Audio551145 audio;
    final AudioItem item;

    Audio551139_ProgressCallback(Audio551145 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message. Other codes are ignored.
        if (code == Downloader.HTTP_ERROR || code == Downloader.NO_STATUS_LINE) {
            audio.lastBadHtml = message;
        }
    }
}
