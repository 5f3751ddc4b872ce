/*
 * Static helpers for the forum screen: they build the device-info JSON the page asks for, a
 * plain-text share intent, the PendingIntent a share chooser reports to, the storage permission
 * set for the running API level, and the final forum URL. buildForumUrl reads its credentials from
 * the extras of the activity's launching intent and also reads the ForumConfig and ForumManager
 * singletons, so the activity must be started with those extras and the singletons set up first.
 * No method keeps state between calls; each call builds fresh objects.
 */
package sh.lilith.lilithforum;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithforum.receivers.LilithForumSendActionReceiver;

public class CommonUtil {
    /**
     * Preference key for the orientation the user last chose; no method in this class reads or
     * writes it.
     */
    public static final String SP_KEY_LAST_USER_ORIENTATION = "lilith_forum_sp_param_last_user_orientation";

    /**
     * Nests the fields under data.device_info, giving {"data":{"device_info":{...}}}. A
     * JSONException is only logged, so a caller can get back an object with no data key instead of
     * an exception.
     */
    public static JSONObject buildDeviceInfo(Context activity) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("device_brand", DeviceUtil.getDeviceBrand());      // 厂商
            deviceInfo.put("device_model", DeviceUtil.getDeviceModel());      // 型号
            deviceInfo.put("device_type", DeviceUtil.getDeviceType(activity));      // 设备类型
            deviceInfo.put("os_name", "android");       // 操作系统
            deviceInfo.put("os_version", DeviceUtil.getOsVersion());      // 版本
            deviceInfo.put("package_name", activity.getPackageName());  // 包名
            deviceInfo.put("android_id", DeviceUtil.getAndroidId(activity));   // android id
            deviceInfo.put("google_aid", DeviceUtil.getGoogleAid(activity));  // google id
            deviceInfo.put("network_state", NetworkUtil.getNetworkInfo(activity, true).getStateName());
            JSONObject data = new JSONObject();
            data.put("device_info", deviceInfo);
            jsonObject.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static PendingIntent createSendActionPendingIntent(Context context) {
        // The target class is set explicitly, so the broadcast goes only to that receiver.
        Intent intent = new Intent(context, LilithForumSendActionReceiver.class);
        intent.putExtra("sh.lilith.lilithforum.key", "sh.lilith.lilithforum.value");
        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used there
        // and FLAG_UPDATE_CURRENT below it. Every call passes request code 0 and an equal intent,
        // so repeated calls refer to the same PendingIntent.
        return PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static String getAlbumPermissionExplain(Context context) {
        return context.getString(R.string.lilithchat_sdk_extension_menu_album_permission_explain);
    }

    public static Intent createShareIntent(String message) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        shareIntent.setType("text/plain");
        return shareIntent;
    }

    /**
     * API 33 replaced the broad external-storage permissions with per-media ones, so the pair
     * returned depends on the level. A caller that checks only the first result is therefore
     * checking READ_MEDIA_IMAGES on 33 and above, or WRITE_EXTERNAL_STORAGE below.
     */
    public static String[] getStoragePermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
            };
        } else {
            return new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
        }
    }

    // 根据参数拼接最终使用的URL
    public static String buildForumUrl(Activity activity, String url, String accessType, String gameServer, int userOrientation) {
        // Returns null for an empty url, for any missing required extra, or on any exception.
        // Otherwise it returns the url with the forum query parameters appended before any
        // fragment.
        try {
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            // Uri.encode returns null for null input, so a missing extra stays null and fails the
            // check below.
            String appId = Uri.encode(activity.getIntent().getStringExtra("app_id"));
            String appUid = Uri.encode(activity.getIntent().getStringExtra("app_uid"));
            String appToken = Uri.encode(activity.getIntent().getStringExtra("app_token"));
            String roleId = Uri.encode(activity.getIntent().getStringExtra("role_id"));
            String locale = Uri.encode(activity.getIntent().getStringExtra("locale"));
            if (appId != null && appUid != null && appToken != null && roleId != null && locale != null) {
                String hashStr;
                if (url.contains("#")) {
                    String[] list = url.split("#", 2);
                    hashStr = list[1];
                    url = list[0];
                } else {
                    hashStr = "";
                }

                String extInfo = "";
                // ext_info and env_id are optional and are added only when present, always after
                // forum_sdk_version.
                if (activity.getIntent().hasExtra("ext_info")) {
                    extInfo = "&ext_info=" + Uri.encode(activity.getIntent().getStringExtra("ext_info"));
                }

                String finalUrl;
                String env_id = "";
                if (!TextUtils.isEmpty(ForumConfig.getInstance().envId)) {
                    env_id = "&env_id=" + Uri.encode(ForumConfig.getInstance().envId);
                }

                // check is has get param
                if (url.contains("?")) {
                    finalUrl = url + "&" +
                            "forum_id=1&" +
                            "forum_sdk_platform=" + DeviceUtil.getForumSdkPlatform(activity) + "&" +
                            "access_type=" + Uri.encode(accessType) + "&" +
                            "game_server=" + Uri.encode(gameServer) + "&" +
                            "app_id=" + appId + "&app_token=" + appToken + "&app_uid=" + appUid + "&" +
                            "role_id=" + roleId + "&" +
                            "locale=" + locale + "&" +
                            "forum_sdk_version=3.1.1" + extInfo + env_id;
                } else {
                    finalUrl = url + "?" +
                            "forum_id=1&" +
                            "forum_sdk_platform=" + DeviceUtil.getForumSdkPlatform(activity) + "&" +
                            "access_type=" + Uri.encode(accessType) + "&" +
                            "game_server=" + Uri.encode(gameServer) + "&" +
                            "app_id=" + appId + "&app_token=" + appToken + "&app_uid=" + appUid + "&" +
                            "role_id=" + roleId + "&" +
                            "locale=" + locale + "&" +
                            "forum_sdk_version=3.1.1" + extInfo + env_id;
                }
                // switch_enable is 1 only in ROTATABLE mode and 0 in every other mode.
                if (ForumManager.getInstance().getOrientationMode() == OrientationMode.ROTATABLE) {
                    // 可旋转场景
                    finalUrl += "&" + "switch_enable" + "=" + "1";
                } else {
                    finalUrl += "&" + "switch_enable" + "=" + "0";
                }
                // 0 表示横屏，其余为竖屏
                if (userOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    // Any other value, including sensor or reverse landscape, is sent as portrait.
                    finalUrl += "&orientation=landscape";
                } else {
                    finalUrl += "&orientation=portrait";
                }
                // Example ending: "...&switch_enable=0&orientation=portrait#top#x".
                if (hashStr.length() > 0) {
                    finalUrl = finalUrl + "#" + hashStr;
                }
                return finalUrl;
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.d("CommonUtil", "generateUrl fail " + e);
            return null;
        }
    }

    /**
     * Scales by the display density without rounding, so 16dp at density 2.0 gives 32.0px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
