/*
 * Resolves the app's resources by type and name, for code that cannot use R constants.
 */
package sh.galvadex.hgame.tools;

import android.content.Context;

public class AutoR {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /** 0 when the app has no such resource. */
    public static int getResId(String type, String name) {
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }
}
