/*
 * Relays a track info download back to its owner: a result goes to showTrackInfo, while an error
 * only stores the bad HTML.
 */
package com.mivorio.dev842139.app993482;

final class TrackInfoDownloadCallback implements Downloader.ErrorCallback
{
   final Audio551145              owner;
   final AudioItem item;

   TrackInfoDownloadCallback(
         Audio551145        audio,
         AudioItem theItem
         )
   {
      owner = audio;
      item = theItem;
   }

   @Override
   public final void onResult(
         LoadResult    result
         )
   {
      owner.showTrackInfo(item, result);
   }

   @Override
   public final void onError(
     String theLastBadHtml, int resultCode
     )
   {
      // Any other result code is ignored and leaves lastBadHtml unchanged.
      if ((resultCode == Downloader.HTTP_ERROR) || (resultCode == Downloader.NO_STATUS_LINE))
      {
         owner.lastBadHtml = theLastBadHtml;
      }
   }
}
