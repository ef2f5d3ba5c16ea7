/*
 * Shows the owner's track info dialog 2 using only the item's title and description, with artist,
 * album, year and shoutcast left blank. It first removes dialog 3 and clears the earlier track
 * info state and the pending request.
 */
package com.mivorio.dev842139.app993482;

final class TrackInfoFallbackRunnable implements Runnable
{
   final Audio551145              owner;
   final AudioItem item;

   TrackInfoFallbackRunnable(
         Audio551145        audio,
         AudioItem theItem
         )
   {
      owner = audio;
      item = theItem;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.clearTrackInfoState();

      owner.clearPendingRequest();
      
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      
      owner.trackInfoDescription = item.description;

      owner.prepareTrackInfoDialog();
      owner.showingTrackInfo = true;

      owner.showDialog(2);
   }
}
