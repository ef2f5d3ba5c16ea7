/*
 * Receives the outcome of a download for one AudioItem: a result goes on to
 * Audio551119.showTrackInfo with that item, and the text of an HTTP or status-line error is stored
 * in lastBadHtml.
 */
package com.mivorio.dev842139.app993482;

final class Audio551119_ProgressCallback implements Downloader.ErrorCallback {
    final Audio551119 audio;

    final AudioItem item;

    Audio551119_ProgressCallback(Audio551119 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String text, int code) {
        // Only codes -3 and -1 keep the text. All other errors are ignored.
        if (code == Downloader.HTTP_ERROR || code == Downloader.NO_STATUS_LINE)
        {
            // Each qualifying error overwrites the last, so only the most recent text is kept.
            audio.lastBadHtml = text;
        }
    }
}
