package com.mivorio.dev842139.app993482;

final class TrackInfoFallbackRunnable implements Runnable
{
   final Audio551122              owner;
   final AudioItem item;

   TrackInfoFallbackRunnable(
         Audio551122        audio,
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
      owner.clearTrackInfoIcicle();

      owner.clearProgressBar();
      
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      
      owner.trackInfoDescription = item.description;

      owner.clearNumberFormat();
      owner.showingTrackInfo = true;

      owner.showDialog(2);
   }
}
