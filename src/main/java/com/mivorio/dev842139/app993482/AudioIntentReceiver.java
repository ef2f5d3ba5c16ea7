/*
 * Receives broadcasts but ignores them: onReceive has an empty body, so nothing runs.
 */
package com.mivorio.dev842139.app993482;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
