/*
 * Reads the podcast player type from the default shared preferences.
 */
package com.elrerex.cleanbanditsongs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "podcast_player_type";

    /** The chosen player type; STREAM unless another is saved. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // A saved name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
