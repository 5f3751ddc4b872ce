/*
 * Exposes native calls to the page in a WebView. Each @JavascriptInterface method takes a JSON
 * string, does its work (device info, saving, picking and uploading images, sharing, messaging the
 * game, orientation), and reports back through BridgeCallbackSender under the callback name in the
 * "func" field. WebView invokes these methods on its own bridge thread, not on the main thread.
 * When args cannot be parsed the callback name is unknown, so the failure reply goes to a fixed
 * name matching the method. uploadImage takes its file from imagePicker.selectedUris, and the host
 * activity must forward onActivityResult to the picker.
 */
package sh.lilith.lilithforum;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithforum.common.upload.ImageUploadManager;
import sh.lilith.lilithforum.common.web.IOrientation;
import sh.lilith.lilithforum.utils.PermissionCheck;

public class ForumBridge {
    public static final String TAG = "ForumBridge";

    public final Activity activity;
    public final WebView webView;
    public final PermissionCheck permissionCheck = PermissionCheck.getInstance();
    
    /**
     * Shared by selectImage, uploadImage and onActivityResult, so one picker serves the whole page
     * session.
     */
    public final JsonImageChooser imagePicker = new JsonImageChooser();
    /**
     * Applies the orientation changes that switchOrientation asks for.
     */
    public final IOrientation orientation;

    public ForumBridge(Activity activity, WebView webView, IOrientation orientation) {
        this.activity = activity;
        this.webView = webView;
        this.orientation = orientation;
    }

    @JavascriptInterface
    public void close(String args) {
        // 由H5主动关闭页面
        activity.finish();
    }

    @JavascriptInterface
    public void getDeviceInfo(String args) {
        // Runs on a background thread. The result goes to the func named in args, or to
        // "getDeviceInfo" with false if args is not valid JSON.
        ThreadHelper.runOnBackground(() -> {
            try {
                Log.d(TAG, "getDeviceInfo " + args);
                JSONObject json = new JSONObject(args);
                String func = json.optString("func");
                JSONObject deviceInfo = CommonUtil.buildDeviceInfo(activity);
                BridgeCallbackSender.callJsWithData(webView, func, true, deviceInfo);
            } catch (Exception e) {
                Log.d(TAG, "getDeviceInfo " + e);
                BridgeCallbackSender.callJsWithData(webView, "getDeviceInfo", false, null);
            }
        });
    }

    @JavascriptInterface
    public void saveImage(String args) {
        try {
            Log.d(TAG, "saveImage " + args);
            JSONObject json = new JSONObject(args);
            String func = json.optString("func");
            String url = json.optString("url");
            String[] storagePermissions = CommonUtil.getStoragePermissions();
            // Request code 2001 identifies this request, and only grantResults[0] decides the
            // outcome. On grant, the save runs on a background thread and its true or false result
            // is returned to the page. On denial, false is sent at once.
            permissionCheck.requestPermissions(activity, 2001, storagePermissions, (requestCode, grantResults) -> {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ThreadHelper.runOnBackground(() -> {
                        boolean result = ImageSaver.saveImage(activity, url);
                        Log.d(TAG, "save image result " + result);
                        BridgeCallbackSender.callJs(webView, func, result);
                    });
                } else {
                    BridgeCallbackSender.callJs(webView, func, false);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            BridgeCallbackSender.callJsWithData(webView, "saveImage", false, null);
        }
    }

    @JavascriptInterface
    public void selectImage(String args) {
        try {
            Log.d(TAG, "selectImage " + args);
            JSONObject json = new JSONObject(args);
            String func = json.optString("func");
            // With an empty func no picker opens and no reply is sent.
            if (!TextUtils.isEmpty(func)) {
                imagePicker.chooseFiles(activity, ret -> {
                    BridgeCallbackSender.callJsWithData(webView, func, true, ret);
                });
            }
        } catch (Exception e) {
            Log.d(TAG, "selectImage " + e);
            BridgeCallbackSender.callJsWithData(webView, "selectImage", false, null);
        }
    }

    @JavascriptInterface
    public void sendGameMsg(String args) {
        Log.d(TAG, "sendGameMsg: " + args);
        try {
            JSONObject json = new JSONObject(args);
            // getJSONObject throws when msg is missing or is not an object, and the reply is then
            // false. A true reply means the message was handed to GameMessenger, with no further
            // result.
            JSONObject msg = json.getJSONObject("msg");
            GameMessenger.getInstance().sendGameMessage(msg.toString());
            BridgeCallbackSender.callJs(webView, "sendGameMsg", true);
        } catch (Exception e) {
            e.printStackTrace();
            BridgeCallbackSender.callJs(webView, "sendGameMsg", false);
        }
    }

    @JavascriptInterface
    public void sharePost(String args) {
        try {
            Log.d(TAG, "sharePost " + args);
            JSONObject json = new JSONObject(args);
            String func = json.optString("func");
            // The event is recorded before url is read, so it is logged even when url is missing
            // and the call fails.
            EventTracker.getInstance().record("SHARE_POST", func);
            // content
            String content = json.getString("url");

            Intent shareIntent = CommonUtil.createShareIntent(content);
            // 分享结果通过广播回调
            PendingIntent pendingIntent = CommonUtil.createSendActionPendingIntent(activity);
            // Passing the IntentSender makes the system send the chosen target to that
            // PendingIntent after the user picks one. A null title uses the system default.
            activity.startActivity(Intent.createChooser(shareIntent, null, pendingIntent.getIntentSender()));
        } catch (JSONException e) {
            Log.d(TAG, "showBindAccount " + e);
            BridgeCallbackSender.callJsWithData(webView, "sharePost", false, null);
        }
    }

    @JavascriptInterface
    public void showBindAccount(String param) {
        // param is only logged; no reply is sent to the page.
        Log.d(TAG, "showBindAccount " + param);
        GameMessenger.getInstance().showBindAccount();
    }

    @JavascriptInterface
    public void switchOrientation(String args) {
        Log.d(TAG, "switchOrientation " + args);
        try {
            // 在 0（横屏）与 1（竖屏）之间切换
            switch (orientation.getCurrentOrientation()) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    orientation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    orientation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                // Values other than plain landscape or portrait are left unchanged. Only failures
                // are reported to the page.
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            BridgeCallbackSender.callJsWithData(webView, "switchOrientation", false, null);
        }
    }

    @JavascriptInterface
    public void uploadImage(String params) {
        Log.d(TAG, "uploadImage " + params);
        try {
            JSONObject json = new JSONObject(params);
            String func = json.optString("func");
            if (TextUtils.isEmpty(func)) {
                BridgeCallbackSender.callJs(webView, "uploadImage", false);
                return;
            }
            // uri is a key into selectedUris. Removing the entry means a second upload with the
            // same key gets a null file.
            String host = json.optString("host");
            String uri = json.optString("uri");
            Uri file = imagePicker.selectedUris.get(uri);
            imagePicker.selectedUris.remove(uri);
            // host and uri are stripped so that only the remaining fields form the request body.
            if (!TextUtils.isEmpty(host)) {
                json.remove("host");
            }
            if (!TextUtils.isEmpty(uri)) {
                json.remove("uri");
            }
            // 上传api
            ImageUploadManager.getInstance().upload(host, json.toString(), file, r -> {
                try {
                    boolean success = r != null && r.getInt("error_code") == 0;
                    BridgeCallbackSender.callJs(webView, func, success);
                } catch (JSONException e) {
                    e.printStackTrace();
                    BridgeCallbackSender.callJs(webView, func, false);
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "uploadImage " + e);
            BridgeCallbackSender.callJs(webView, "uploadImage", false);
        }
    }

    /**
     * The host activity must forward its result here, or the picker never receives the chosen
     * images.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // 转交图片选择结果
        imagePicker.onActivityResult(activity, requestCode, resultCode, data);
    }

    public static String getTag() {
        return TAG;
    }
}
