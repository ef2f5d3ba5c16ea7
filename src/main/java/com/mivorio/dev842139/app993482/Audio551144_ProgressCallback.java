/*
 * Callback for one AudioItem's download on an Audio551145: a LoadResult is handed to showTrackInfo
 * with that item, and HTTP or status-line error text is stored in lastBadHtml.
 */
package com.mivorio.dev842139.app993482;

final class Audio551144_ProgressCallback implements Downloader.ErrorCallback
{
    final Audio551145 audio;
    final AudioItem item;

    Audio551144_ProgressCallback(Audio551145 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        // The item captured at construction goes along, so the result is shown for the track that
        // asked for it.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the message. Other error codes leave lastBadHtml unchanged.
        if (code == Downloader.HTTP_ERROR || code == Downloader.NO_STATUS_LINE)
        {
            audio.lastBadHtml = url;
        }
    }
}
