/*
 * Fills the owner's track info fields from downloaded tags and the item, then shows dialog 2. It
 * first removes dialog 3, clears the old state, and clears the pending request once the dialog has
 * been prepared.
 */
package com.mivorio.dev842139.app993482;

final class TrackInfoLoadedListener implements TrackInfoListener
{
   final Audio551145              owner;
   final AudioItem item;

   TrackInfoLoadedListener(
         Audio551145        audio,
         AudioItem theItem
         )
   {
      owner = audio;
      item = theItem;
   }

   @Override
   public final void onTrackInfo(
         TrackTags   tags
         )
   {
      owner.removeDialog(3);
      owner.clearTrackInfoState();
      
      owner.trackInfoTitle = item.title;
      // Null tags leave artist, album and year blank, so the dialog then matches the fallback
      // display.
      if (tags != null)
      {
         owner.trackInfoArtist = tags.artist;
         owner.trackInfoAlbum = tags.album;
         owner.trackInfoYear = tags.year;
      }
      else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      
      owner.trackInfoDescription = item.description;
      
      owner.prepareTrackInfoDialog();
      owner.showingTrackInfo = true;
      owner.clearPendingRequest();
      
      owner.showDialog(2);
   }
}
