/*
 * Reads the player type from the default shared preferences under "player_type", with STREAM when
 * nothing is set. A stored name that is not a PlayerType constant makes valueOf throw
 * IllegalArgumentException.
 */
package com.mivorio.dev842139.app993482;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio screens' settings.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
