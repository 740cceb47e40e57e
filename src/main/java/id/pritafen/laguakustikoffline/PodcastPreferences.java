/*
 * Reads the player type, which the app keeps under one key in its default shared preferences, so
 * every caller sees the same setting.
 */
package id.pritafen.laguakustikoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type by enum name, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string is not exactly the name
        // of a PlayerType constant, so only enum names may be stored under this key.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
