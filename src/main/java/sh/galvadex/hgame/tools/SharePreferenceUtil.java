/*
 * The game shell's own preferences.
 */
package sh.galvadex.hgame.tools;

import android.content.Context;

public class SharePreferenceUtil {
    private static final String PREFS_NAME = "hgame_prefs";

    public static void saveBoolean(Context context, String key, boolean value) {
        // apply() writes to disk in the background, so the method returns before the value is
        // persisted in the hgame_prefs file.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
