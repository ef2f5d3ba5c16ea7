/*
 * Dismisses the owner's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev842139.app993482;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
   final Audio551145              owner;

   TrackInfoErrorRunnable(Audio551145 audio)
   {
      owner = audio;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
