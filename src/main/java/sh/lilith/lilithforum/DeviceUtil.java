/*
 * Plain device facts for the forum page: brand, model, OS release, Android id, advertising id and
 * a phone-or-pad type that also builds the platform string.
 */
package sh.lilith.lilithforum;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

/** Device facts the forum page receives. */
public class DeviceUtil {
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** "pad" on a large screen, else "phone". */
    public static String getDeviceType(Context context) {
        // The mask keeps only the size class from screenLayout; LARGE and XLARGE both meet the
        // comparison and give "pad".
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "pad" : "phone";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The Google advertising id when Play services are there (call off the main thread), else "". */
    public static String getGoogleAid(Context context) {
        try {
            // Reflection lets this compile and run without Play services linked; a missing class
            // or any failure in either call lands in the catch and gives "".
            Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            return (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getForumSdkPlatform(Activity activity) {
        // For example a small-screen device gives "android_phone".
        return "android_" + getDeviceType(activity);
    }
}
