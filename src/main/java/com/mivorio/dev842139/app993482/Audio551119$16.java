package com.mivorio.dev842139.app993482;

final class Audio551119$16 implements Downloader.ErrorCallback {
    final Audio551119 audio;

    final AudioItem item;

    Audio551119$16(Audio551119 audio_arg, AudioItem audioitem) {
        audio = audio_arg;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult dataresult) {
        audio.showTrackInfo(item, dataresult);
    }

    @Override
    public final void onError(String text, int code) {
        // Only codes -3 and -1 keep the text. All other errors are ignored.
        if (code == -3 || code == -1)
        {
            audio.lastBadHtml = text;
        }
    }
}
