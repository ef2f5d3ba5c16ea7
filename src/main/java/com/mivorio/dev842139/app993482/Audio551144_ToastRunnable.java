/*
 * Runnable that ends a failed track-info lookup on an Audio551145: dialog 3 is removed and a long
 * toast reports the failure.
 */
package com.mivorio.dev842139.app993482;

import android.widget.Toast;

final class Audio551144_ToastRunnable
    implements Runnable
{
    final Audio551145 audio;

    Audio551144_ToastRunnable(Audio551145 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
