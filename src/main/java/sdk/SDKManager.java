/*
 * Holds two public static string settings and an init entry point that only passes its Context on
 * to initFirebaseProvider.
 */
package sdk;

import android.content.Context;

public class SDKManager {
    public static String CrashSightAppID = "YOUR_CRASHSIGHT_APP_ID";
    public static String CrashSightUrl = "https://android.crashsight.wetest.net/pb/async";
    public static void init(Context context) {
        initFirebaseProvider(context);
    }

    public static void initFirebaseProvider(Context context) {
    }
}
