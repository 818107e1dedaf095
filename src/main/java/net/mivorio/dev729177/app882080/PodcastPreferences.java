/*
 * Reads the player type from private SharedPreferences, where it is stored under the key
 * PLAYER_TYPE as a PlayerType constant name. A missing entry, or a name that matches no constant,
 * falls back to STREAM.
 */
package net.mivorio.dev729177.app882080;

import android.content.Context;

/**
 * The stored player type, STREAM unless the preferences name another.
 */
public final class PodcastPreferences {

    private static final String PREFS_NAME = "net.mivorio.dev729177.app882080.PodcastPreferences";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // Matching is case-sensitive: "stream" does not equal STREAM, so it falls back to the
        // default, which here happens to be STREAM as well.
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("PLAYER_TYPE", null);
        if (name != null) {
            try {
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // Unknown name: the default below.
            }
        }
        return PlayerType.STREAM;
    }
}
