/*
 * Stand-in for the engine's helper (org.cocos2dx.lib.Cocos2dxHelper): it keeps the activity and the
 * game's resource directory and hands that directory to the game.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

import java.io.File;

public class Cocos2dxHelper {
    private static Activity sActivity;
    private static String sGameResDir;

    public static void init(Activity activity, String gameResDir) {
        sActivity = activity;
        sGameResDir = gameResDir;
    }

    public static void nativeSetGameResDir() {
        new File(sGameResDir).mkdirs();
        Log.i("Cocos2dxHelper", "game resource dir " + sGameResDir + " for " + sActivity);
    }
}
