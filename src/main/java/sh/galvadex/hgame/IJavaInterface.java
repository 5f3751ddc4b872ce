/*
 * Bridges calls from the native game layer to Android and SDK services, and sends results back the
 * other way. Incoming calls arrive through invoke as an action name plus a JSON argument string.
 * "callApp" actions are dispatched by invokeCallApp on the singleton from getInstance, which
 * prefers a reflectively loaded subclass so that it can supply the protected hooks (extraCallApp,
 * sendNotify, downloadApk and others), which return empty results here. Outgoing events go through
 * the nativeMsgCallback overloads, which queue the native msgCallback onto the GL view's event
 * queue, or through sendMessage, which packs strings into a Bundle for Platform. Most helpers read
 * the current Activity from Platform.getInstance(), so Platform must hold a live Activity before
 * they run.
 */
package sh.galvadex.hgame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.ICrashReporter;
import sdk.SDKHelper;

import sh.lilith.lilithforum.ForumLoginParam;
import sh.lilith.lilithforum.LilithForum;
import sh.lilith.lilithforum.OrientationMode;
import sh.galvadex.hgame.platform.Platform;
import sh.galvadex.hgame.tools.ImageUtil;
import sh.galvadex.hgame.tools.MemoryUnit;
import sh.galvadex.hgame.tools.SensorUnit;
import sh.galvadex.hgame.tools.SignTools;

/**
 * Not abstract, so the base class itself can serve as the fallback singleton while subclasses
 * override the protected hooks.
 */
public class IJavaInterface {
    /**
     * Set lazily by getInstance and never cleared by this class.
     */
    public static IJavaInterface sInstance;
    private static String TAG = "IJavaInterFace";

    /**
     * Values 0 to 15 follow the numbering of TelephonyManager.NETWORK_TYPE_*, so a subtype from
     * NetworkInfo.getSubtype() can be passed straight to getNetworkClassByType.
     */
    public static final int NETWORK_TYPE_UNKNOWN = 0;
    public static final int NETWORK_TYPE_GPRS = 1;
    public static final int NETWORK_TYPE_EDGE = 2;
    public static final int NETWORK_TYPE_UMTS = 3;
    public static final int NETWORK_TYPE_HSDPA = 8;
    public static final int NETWORK_TYPE_HSUPA = 9;
    public static final int NETWORK_TYPE_HSPA = 10;
    public static final int NETWORK_TYPE_LTE = 13;
    public static final int NETWORK_TYPE_HSPAP = 15;
    public static final int NETWORK_TYPE_CDMA = 4;
    public static final int NETWORK_TYPE_EVDO_0 = 5;
    public static final int NETWORK_TYPE_EVDO_A = 6;
    public static final int NETWORK_TYPE_1xRTT = 7;
    public static final int NETWORK_TYPE_EVDO_B = 12;
    public static final int NETWORK_TYPE_EHRPD = 14;
    public static final int NETWORK_TYPE_IDEN = 11;

    /**
     * Negative values keep these out of the subtype range, and the WIFI and UNAVAILABLE type codes
     * equal their class codes, so getNetworkClassByType passes them through unchanged.
     */
    protected static final int NETWORK_TYPE_WIFI = -101;
    protected static final int NETWORK_TYPE_UNAVAILABLE = -1;

    protected static final int NETWORK_CLASS_WIFI = -101;
    protected static final int NETWORK_CLASS_UNAVAILABLE = -1;
    protected static final int NETWORK_CLASS_UNKNOWN = 0;
    protected static final int NETWORK_CLASS_2_G = 1;
    protected static final int NETWORK_CLASS_3_G = 2;
    protected static final int NETWORK_CLASS_4_G = 3;

    /**
     * Side output of getNetworkClassByType. It holds the standard name of the last mobile type
     * classified, or "" after any call that hit WiFi, unavailable or an unrecognized type. Being
     * shared static state, it reflects only the most recent call.
     */
    protected static String netStandard = "";

    /**
     * The first call tries to build sh.galvadex.hgame.JavaInterface through its public no-arg
     * constructor. If that class is missing, lacks the constructor, throws, or is not an
     * IJavaInterface (the ClassCastException is caught too), the error is logged and a plain
     * IJavaInterface is used instead. The method therefore never returns null.
     */
    public static IJavaInterface getInstance() {
        if (sInstance == null) {
            try {
                Class clazz = Class.forName("sh.galvadex.hgame.JavaInterface");
                java.lang.reflect.Constructor con = clazz.getConstructor();
                Object obj = con.newInstance();
                sInstance = (IJavaInterface) obj;
            } catch (Exception e) {
                Log.e(TAG, "[error] no class:sh.galvadex.hgame.JavaInterface found!");
                e.printStackTrace();
            }
        }
        // Still null only when reflection failed; the base instance keeps every callApp action
        // working with the default hooks.
        if(sInstance == null){
            sInstance = new IJavaInterface();
        }
        return sInstance;
    }

    /**
     * Implemented in native code and called only from the runnables below, so it runs on the GL
     * thread rather than on the caller's thread.
     */
    public static native void msgCallback(String msgType, String msg1, String msg2, String msg3, String msg4);

    /**
     * Each overload posts to Cocos2dxGLSurfaceView's event queue instead of calling msgCallback
     * directly, so native code gets the message on the GL thread, later and in queue order. Unused
     * slots are filled with empty strings. Cocos2dxGLSurfaceView.getInstance() must return the
     * live view at call time.
     */
    public static void nativeMsgCallback(final String msgType) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                msgCallback(msgType, "", "", "", "");
            }
        });
    }

    public static void nativeMsgCallback(final String msgType, final String msg1) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                msgCallback(msgType, msg1, "", "", "");
            }
        });
    }

    public static void nativeMsgCallback(final String msgType, final String msg1, final String msg2) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                msgCallback(msgType, msg1, msg2, "", "");
            }
        });
    }

    public static void nativeMsgCallback(final String msgType, final String msg1, final String msg2, final String msg3) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                msgCallback(msgType, msg1, msg2, msg3, "");
            }
        });
    }

    /**
     * The full form; each shorter overload behaves like this one with its trailing arguments set
     * to "".
     */
    public static void nativeMsgCallback(final String msgType, final String msg1, final String msg2,
                                  final String msg3, final String msg4) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                msgCallback(msgType, msg1, msg2, msg3, msg4);
            }
        });
    }

    /**
     * Forwards the bare message type with no payload bundle.
     */
    public static void sendMessage(int infoType) {
        Platform.getInstance().sendMessage(infoType);
    }

    /**
     * The "count" entry records how many "msgN" keys follow, so the receiver can read msg1..msgN
     * without probing; each overload sets count to its own number of strings.
     */
    public static void sendMessage(int infoType, String msg1) {
        Bundle bundle = new Bundle();
        bundle.putInt("count", 1);
        bundle.putString("msg1", msg1);
        Platform.getInstance().sendMessage(infoType, bundle);
    }

    public static void sendMessage(int infoType, String msg1, String msg2) {
        Bundle bundle = new Bundle();
        bundle.putInt("count", 2);
        bundle.putString("msg1", msg1);
        bundle.putString("msg2", msg2);
        Platform.getInstance().sendMessage(infoType, bundle);
    }

    public static void sendMessage(int infoType, String msg1, String msg2, String msg3) {
        Bundle bundle = new Bundle();
        bundle.putInt("count", 3);
        bundle.putString("msg1", msg1);
        bundle.putString("msg2", msg2);
        bundle.putString("msg3", msg3);
        Platform.getInstance().sendMessage(infoType, bundle);
    }

    /**
     * For example, sendMessage(3, "a", "b", "c", "d") sends a Bundle with count 4 and msg1 "a"
     * through msg4 "d".
     */
    public static void sendMessage(int infoType, String msg1, String msg2, String msg3, String msg4) {
        Bundle bundle = new Bundle();
        bundle.putInt("count", 4);
        bundle.putString("msg1", msg1);
        bundle.putString("msg2", msg2);
        bundle.putString("msg3", msg3);
        bundle.putString("msg4", msg4);
        Platform.getInstance().sendMessage(infoType, bundle);
    }

    /**
     * Entry point for the native layer. args must be a JSON object string; for "callApp" its "msg"
     * field names the sub-action, and "log2bugly" and "log2Console" also take their text from
     * "msg". Any other actionName, malformed JSON, a missing "msg", or any exception escaping
     * invokeCallApp ends in the fallback return below.
     */
    public static String invoke(String actionName, String args) {
        try {
            JSONObject argsObj = new JSONObject(args);
            if (actionName.equals("callApp")) {
                String action = argsObj.getString("msg");
                Log.d("lilith", "callName ;" + action);
                return getInstance().invokeCallApp(action, argsObj);
            } else if (actionName.equals("log2bugly")) {
                String msg = argsObj.getString("msg");
                ICrashReporter.reportLog(msg);
                return "";
            } else if (actionName.equals("log2Console")) {
                String msg = argsObj.getString("msg");
                Log.d("lilith", "" + msg);
                return "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for an unknown actionName or after a caught exception. For example,
        // invoke("callApp", "not json") fails in the JSONObject constructor and returns
        // "restart_2".
        return "restart_2";
    }

    /**
     * Maps one sub-action to Android or SDK calls and returns its answer as a string. Actions that
     * only trigger something break out and return the initial "", while query actions return
     * directly. Only JSONException is caught here, so a missing key yields "", but other
     * exceptions (number parsing, missing resources, casts) propagate to invoke. Boolean answers
     * are "True"/"False" for most actions but "true"/"false" for "isLowSystem".
     */
    protected String invokeCallApp(String action, JSONObject argsObj) {
        String result = "";
        try {
            switch (action) {
                case "restartGame":
                    Platform.getInstance().releadGame();
                    break;
                case "downloadApk":
                    String url = argsObj.getString("url");
                    downloadApk(url);
                    break;
                case "setMultipleTouchEnabled":
                    boolean enable = argsObj.getBoolean("enable");
                    // Returns the view's own string result unchanged.
                    return Cocos2dxGLSurfaceView.getInstance().setMultipleTouchEnabled(enable);
                case "getAppMode":
                    // These getters return Platform's static fields as they currently stand.
                    return Platform.mWebAppMode;
                case "exitApp": {
                    Platform.getInstance().exitGame();
                    break;
                }
                case "getAppNetStatus":
                    // Both network aliases give the same getNetworkType label, such as "WIFI",
                    // "4G" or "null".
                    return getNetworkType();
                case "getNetWorkType":
                    return getNetworkType();
                case "getCurrnetAppVersion":
                    return Platform.mVersionName;
                case "getCurrnetAppVersionCode":
                    return Platform.mVersionCode;
                case "getScreenMetrics":
                    return NotchScreenHandler.getScreenMetrics();
                case "getDeviceModelName":
                    // Constant answer, whatever the device.
                    return "Android";
                case "getDeviceLang":
                    // Language and country come from the default Locale, for example "en" and
                    // "US".
                    return Locale.getDefault().getLanguage();
                case "getDeviceLocale":
                    return Locale.getDefault().getCountry();
                case "getX5Status":
                    // Always answers an empty string.
                    return "";
                case "getPlatformName":
                    return Platform.mPlatformName;
                case "getRegionName":
                    return Platform.mRegionDir;
                case "getChannelName":
                    return Platform.mChannelName;
                case "getFlavorChannel":
                    return Platform.mFlavorChannel;
                case "getFlavorSDKName":
                    return Platform.mFlavorSDKName;
                case "checkDebugSwitch":
                    return Platform.mDebugSwitch;
                case "checkDebugPatch":
                    return Platform.mDebugPatch;
                case "checkSDKDebugSwitch":
                    if (Platform.getInstance().getSdkDebugSwitch()) {
                        return "True";
                    } else {
                        return "False";
                    }
                case "setBuglyUid":
                    String uid = argsObj.getString("uid");
                    Platform.getInstance().setBuglyUid(uid);
                    break;
                case "getObbDir":
                    File obbDir = Platform.getInstance().getActivity().getObbDir();
                    // Path of the obb directory reported by the current Activity.
                    return obbDir.getPath();
                case "isObbMode":
                    return Platform.mObbMode;
                case "isTestRevMode":
                    return Platform.mRevMode;
                case "getSharedStoragePath":
                    // Root of the shared external storage as reported by Environment.
                    File file = Environment.getExternalStorageDirectory();
                    return file.getPath();
                case "showPersonalInfo":
                    String forumId = argsObj.getString("forumId");
                    String userId = argsObj.getString("IM_ID");
                    showPersonalInfo(forumId, userId);
                    break;
                case "checkPermission":
                    String permission = argsObj.getString("permission");
                    // "True" only when PermissionUtil reports the permission as held for the
                    // current Activity.
                    return PermissionUtil.checkPermission(Platform.getInstance().getActivity(), permission) ?
                            "True" : "False";
                case "shouldShowRequestPermissionRationale":
                    String rationalePermission = argsObj.getString("permission");
                    return PermissionUtil.shouldShowRequestPermissionRationale(Platform.getInstance().getActivity(),
                            rationalePermission) ? "True" : "False";
                case "requestPermission":
                    String requestPermission = argsObj.getString("permission");
                    PermissionUtil.requestPermission(Platform.getInstance().getActivity(), requestPermission);
                    break;
                case "showPermissionAlertDialog":
                    String showPermission = argsObj.getString("permission");
                    PermissionUtil.showPermissionAlertDialog(Platform.getInstance().getActivity(), showPermission);
                    break;
                case "jumpAppSetting":
                    // The "permission" key is optional; when it is absent an empty string is
                    // passed.
                    jumpAppSetting(argsObj.has("permission")?argsObj.getString("permission"):"");
                    break;
                case "initNetworkDiagnosis":
                {
                    Platform.getInstance().initLLHNetworkDiagnosis(argsObj);
                    break;
                }
                case "llhNetworkDiagnosis":
                {
                    Platform.getInstance().manualLLHNetwork(argsObj);
                    break;
                }
                case "saveImageToGallery":
                {
                    String pic_path = argsObj.getString("path");
                    String file_name = argsObj.getString("name");
                    String success_tip = argsObj.getString("successTip");
                    String fail_tip = argsObj.getString("failTip");
                    saveImageToGallery(pic_path, file_name, success_tip, fail_tip);
                    break;
                }
                case "getMetaXMLValue":
                {
                    String key = argsObj.getString("key");
                    // Two environment keys are answered by IPlatform.getEvnIdByType, with the flag
                    // selecting which variant. Every other key is looked up as a string resource,
                    // where an unknown name escapes as an exception.
                    if(key.equals("parkwayEnvId")) {
                        return IPlatform.getEvnIdByType(false);
                    } else if ( key.equals("parkwayEnvId_hdgame")) {
                        return IPlatform.getEvnIdByType(true);
                    } else {
                        return getStringResourceByName(key);
                    }
                }
                case "setExtraData":
                {
                    // "extra" holds a JSON object encoded as a string, so it is parsed a second
                    // time. Each value is read with getString, which coerces non-string JSON
                    // values, so {"level":3} becomes the bundle entry "level" = "3". A malformed
                    // "extra" throws JSONException and the action returns "".
                    Bundle bundle = new Bundle();
                    String argsstr = argsObj.getString("extra");
                    JSONObject json = new JSONObject(argsstr);
                    Iterator<String> iter = json.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = json.getString(key);
                        bundle.putString(key, value);
                    }

                    setExtraData(bundle);
                    break;
                }
                case "getArch":
                {
                    return getArchString();
                }
                case "isLowSystem":
                {
                    return isLowSystem() ? "true" : "false";
                }
                case "getSignatures":
                {
                    return getSignaturesJson();
                }
                case "getIntentBundle": {
                    HashMap data = Platform.getIntentData();
                    return mapToJson(data).toString();
                }
                case "clearIntentBundle": {
                    IPlatform.clearIntentBundle();
                    break;
                }
                case "initSensorManager": {
                    SensorUnit.getInstance().init(Platform.getInstance().getActivity());
                    break;
                }
                case "removeSensorManager": {
                    SensorUnit.getInstance().unregisterSensor();
                    break;
                }
                case "startAngle": {
                    // The angle arrives as a string; a non-numeric value throws
                    // NumberFormatException, which escapes to invoke.
                    String angleStr = argsObj.getString("startAngle");
                    SensorUnit.getInstance().setStartAngle(Float.parseFloat(angleStr));
                    break;
                }
                case "localeCompare": {//str1 <str2 return -1, str1 = str2 return 0, str1 > str2 return 1
                    String str1 = argsObj.getString("str1");
                    String str2 = argsObj.getString("str2");
                    // Collator uses the default locale and may return any positive or negative
                    // magnitude, so the result is reduced to its sign; a raw 7 becomes "1". The
                    // three branches cover every int, so this case never falls through to the
                    // next.
                    int res = Collator.getInstance().compare(str1, str2);
                    if(res == 0) {
                        return String.valueOf(0);
                    } else if(res > 0) {
                        return String.valueOf(1);
                    } else if(res < 0) {
                        return String.valueOf(-1);
                    }
                }
                case "getRingerMode": {	//AudioManager.RINGER_MODE_SILENT 0 AudioManager.RINGER_MODE_VIBRATE 1 AudioManager.RINGER_MODE_NORMAL 2
                    AudioManager audioManager = (AudioManager) Platform.getInstance().getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    int res = audioManager.getRingerMode();
                    if(res == AudioManager.RINGER_MODE_SILENT) {
                        return String.valueOf(0);
                    } else if(res == AudioManager.RINGER_MODE_VIBRATE) {
                        return String.valueOf(1);
                    } else if(res == AudioManager.RINGER_MODE_NORMAL) {
                        return String.valueOf(2);
                    }
                }
                case "getNotificationJumpId": {
                    return IPlatform.getInstance().getNotificationJumpStr();
                }
                case "isFirstLanunch": {
                    // "True" when install and last-update times match; see isFirstLanunch.
                    return isFirstLanunch() ? "True" : "False";
                }
                case "isNewSeg": {
                    return Platform.getInstance().isNewReg() ? "True" : "False";
                }
                case "sdkOnCreate": {
                    Platform.getInstance().reportOnCreate();
                    break;
                }
                case "getAvailMemory": {
                    // The memory figures from MemoryUnit are returned as decimal strings.
                    return "" + MemoryUnit.getAvailMemory(Platform.getInstance().getActivity());
                }
                case "getTotalMemory": {
                    return "" + MemoryUnit.getTotalMemory(Platform.getInstance().getActivity());
                }
                case "getTotalInternalMemorySize": {
                    return "" + MemoryUnit.getTotalInternalMemorySize();
                }
                case "getAvailableInternalMemorySize": {
                    return "" + MemoryUnit.getAvailableInternalMemorySize();
                }
                case "getTotalExternalMemorySize": {
                    return "" + MemoryUnit.getTotalExternalMemorySize();
                }
                case "getFreeSpace": {
                    return "" + MemoryUnit.getFreeSpace();
                }
                case "setCustomerServiceDebug": {
                    // isDebug arrives as a string holding an integer. Any value above zero enables
                    // debug mode, so "0" and "-1" both disable it, and a non-numeric string
                    // escapes to invoke as NumberFormatException.
                    int isDebug = Integer.parseInt(argsObj.getString("isDebug"));
                    Platform.getInstance().setCustomerServiceDebug(isDebug > 0);
                    break;
                }
                case "setUpCustomerService": {
                    String pspAppId = argsObj.getString("pspAppId");
                    String bbxRegion = argsObj.getString("bbxRegion");
                    Platform.getInstance().setUpCustomerService(pspAppId, bbxRegion);
                    break;
                }
                case "showCustomerServicePage": {
                    String exInfo = argsObj.getString("exInfo");
                    Platform.getInstance().showCustomerServicePage(exInfo);
                    break;
                }
                case "getSystemVersion": {
                    // Release name of the OS, for example "13".
                    return Build.VERSION.RELEASE;
                }
                case "getEnvid": {
                    return IPlatform.getEvnId();
                }
                case "getLogicalPackageName" : {
                    return Platform.getInstance().getLogicalPackageName();
                }
                case "LLFLogin" : {
                    String env_id = argsObj.getString("env_id");
                    String app_id = argsObj.getString("app_id");
                    String app_uid = argsObj.getString("app_uid");
                    String app_token = argsObj.getString("app_token");
                    // getLong accepts a JSON number or a numeric string. The last ForumLoginParam
                    // argument is fixed to false here.
                    long   role_id = argsObj.getLong("role_id");
                    String locale = argsObj.getString("locale");

                    LilithForum.login(new ForumLoginParam(env_id, app_id, app_uid, app_token, role_id, locale, false));
                    break;
                }
                case "LLFShow" : {                
                    // has() guards getBoolean, so an absent "isHd" means false rather than a
                    // JSONException; when isHd is true, "extInfo" becomes required.
                    boolean isHd = argsObj.has("isHd") && argsObj.getBoolean("isHd");
                    if (isHd) {
                        String extInfo = argsObj.getString("extInfo");
                        LilithForum.show(null,extInfo,OrientationMode.PORTRAIT);
                    }else{
                        LilithForum.show(OrientationMode.PORTRAIT);
                    }
                    break;
                }
                case "LLFShowPage" : {                
                    // extInfo is optional and passed as null when absent, while "page_url" is
                    // required.
                    String extInfo = argsObj.has("extInfo") ? argsObj.getString("extInfo"):null;
                    LilithForum.show(argsObj.getString("page_url"), extInfo, OrientationMode.PORTRAIT);
                    break;
                }
                case "LLFHide" : {
                    LilithForum.hide();
                    break;
                }
                case "LLFSetCallback" : {
                    // The callback stays registered after this action returns. Every event is
                    // forwarded to native as "LLFCallback" with the code as a decimal string, and
                    // code 5 also hides the view before forwarding.
                    LilithForum.setCallback((code, msg) -> {
                        if(code == 5) {
                            LilithForum.hide();
                        }
                        nativeMsgCallback("LLFCallback", "" + code, msg);
                    });
                    break;
                }
                case "LLFSendBindResult":
                {
                    boolean isSuccess = argsObj.getBoolean("result");	
                    LilithForum.sendBindResult(Platform.getInstance().getActivity(), isSuccess);
                    break;
                }
                case "openUrl":
                    String jumpurl = argsObj.getString("url");
                    // Returns "" when an activity accepted the URL and "error" when parsing or
                    // starting failed.
                    return jumpUrl(jumpurl);
                case "openSdkWebView":
                    return Platform.getInstance().openSdkWebView(argsObj.getString("url"));
                case "checkNotificationPer":
                    return checkNotificationPer();
                case "launchAppDetail":
                {
                    // The package id is read from the "url" key.
                    String packageId = argsObj.getString("url");
                    String market = argsObj.getString("market");
                    launchAppDetail(packageId, market);
                    break;
                }
                case "getPushClientId":
                    return getPushClientId(argsObj);
                case "sendNotify":
                    return sendNotify(argsObj);
                case "cancelNotify":
                    return cancelNotify(argsObj);
                // Accepted but does nothing, so it returns "".
                case "hideNavigation":
                    break;
                // Echoes the action name back as its result.
                case "cleanWebCache":
                    Platform.getInstance().getActivity().runOnUiThread(() -> new WebView(Platform.getInstance().getActivity()).clearCache(true));
                    return action;
                default:
                    // Unlisted actions go to the extraCallApp hook, which returns "" in this
                    // class, so an unknown action yields "".
                    result = extraCallApp(action, argsObj);
                break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Override point for extra actions. It is called only for actions the switch does not handle,
     * with the arguments already parsed.
     */
    protected String extraCallApp(String action, JSONObject argsObj) {
        return "";
    }

    /**
     * Returns "" in this class; subclasses may override it, as with the other hooks below.
     */
    public String getPushClientId(JSONObject args) {
        return "";
    }

    public String showPersonalInfo(String forumId, String userId) {
        return "";
    }

    protected String sendNotify(JSONObject args) {
        return "";
    }

    protected String cancelNotify(JSONObject args) {
        return "";
    }

    private static String jumpUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Platform.getInstance().getActivity().startActivity(intent);
        } catch (Exception e) {
            return "error";
        }
        return "";
    }

    /**
     * The default answer is the action name itself rather than a status.
     */
    protected String checkNotificationPer() {
        return "checkNotificationPer";
    }

    /**
     * Does nothing in this class, so the "downloadApk" action only returns "".
     */
    protected void downloadApk(String url) {
    }

    private static void launchAppDetail(String appPkg, String marketPkg) {
        try {
            if (TextUtils.isEmpty(appPkg))
                return;

            Uri uri = Uri.parse("market://details?id=" + appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg);
            }
            // NEW_TASK lets the store open in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Platform.getInstance().getActivity().startActivity(intent);
            nativeMsgCallback("launchAppDetailReview", "success");
        } catch (Exception e) {
            nativeMsgCallback("launchAppDetailReview", "failed");
            e.printStackTrace();
        }
    }

    /**
     * Maps a TelephonyManager-style type number to a coarse class and records the standard name in
     * netStandard as a side effect. For example, 13 gives NETWORK_CLASS_4_G (3) with netStandard
     * "LTE", and -101 gives NETWORK_CLASS_WIFI with netStandard "".
     */
    protected static int getNetworkClassByType(int networkType) {
        // Cleared first so that WiFi, unavailable and unknown types never keep the name from an
        // earlier call.
        netStandard = "";
        switch (networkType) {
            case NETWORK_TYPE_UNAVAILABLE:
                return NETWORK_CLASS_UNAVAILABLE;
            case NETWORK_TYPE_WIFI:
                return NETWORK_CLASS_WIFI;
            case NETWORK_TYPE_GPRS:
                netStandard = "GPRS";
                return NETWORK_CLASS_2_G;
            case NETWORK_TYPE_EDGE:
                netStandard = "EDGE";
                return NETWORK_CLASS_2_G;
            case NETWORK_TYPE_CDMA:
                netStandard = "CDMA";
                return NETWORK_CLASS_2_G;
            case NETWORK_TYPE_1xRTT:
                netStandard = "1xRTT";
                return NETWORK_CLASS_2_G;
            case NETWORK_TYPE_IDEN:
                netStandard = "IDEN";
                return NETWORK_CLASS_2_G;
            case NETWORK_TYPE_UMTS:
                netStandard = "UMTS";
                return NETWORK_CLASS_3_G;
            case NETWORK_TYPE_EVDO_0:
                netStandard = "EVDO revision 0";
                return NETWORK_CLASS_3_G;
            case NETWORK_TYPE_EVDO_A:
                netStandard = "EVDO revision A";
                return NETWORK_CLASS_3_G;
            case NETWORK_TYPE_HSDPA:
                netStandard = "HSDPA";
                return NETWORK_CLASS_3_G;
            case NETWORK_TYPE_HSUPA:
                netStandard = "HSUPA";
                return NETWORK_CLASS_3_G;
            case NETWORK_TYPE_HSPA:
                netStandard = "HSPA";
                return NETWORK_CLASS_3_G;
            case NETWORK_TYPE_EVDO_B:
                netStandard = "EVDO revision B";
                return NETWORK_CLASS_3_G;
            case NETWORK_TYPE_EHRPD:
                netStandard = "EHRPD";
                return NETWORK_CLASS_3_G;
            case NETWORK_TYPE_HSPAP:
                netStandard = "HSPAP";
                return NETWORK_CLASS_3_G;
            case NETWORK_TYPE_LTE:
                netStandard = "LTE";
                return NETWORK_CLASS_4_G;
            default:
                return NETWORK_CLASS_UNKNOWN;
        }
    }

    /**
     * Returns a label for the current connection. The result is "null" when there is no active or
     * available network, "WIFI" when WiFi is connected or connecting, and a generation label for
     * mobile. It is "unknown" if the service is missing, neither WiFi nor mobile is up, or
     * anything throws. WiFi is tested before mobile, so a device with both up reports "WIFI".
     */
    public static String getNetworkType() {
        try {
            ConnectivityManager mng = (ConnectivityManager) Platform.getInstance().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (mng != null) {
                NetworkInfo info = mng.getActiveNetworkInfo();
                if (info == null || !info.isAvailable())
                    return "null";

                NetworkInfo wifinfo = mng.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifinfo != null) {
                    NetworkInfo.State state = wifinfo.getState();
                    if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING))
                        return "WIFI";
                }

                NetworkInfo network = mng.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (network != null) {
                    NetworkInfo.State state = network.getState();
                    if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                        // The subtype is read from the active network info, not from the mobile
                        // entry checked just above. An active LTE connection reports 13 and
                        // returns "4G", and unlisted subtypes fall to "Mobile".
                        switch (info.getSubtype()) {
                            // 2G
                            case TelephonyManager.NETWORK_TYPE_GPRS:// GPRS
                            case TelephonyManager.NETWORK_TYPE_EDGE:// EDGE
                            case TelephonyManager.NETWORK_TYPE_CDMA:// cdma
                            case TelephonyManager.NETWORK_TYPE_1xRTT:// cdma
                            case TelephonyManager.NETWORK_TYPE_IDEN:// IDEN
                            case TelephonyManager.NETWORK_TYPE_GSM: // GSM is 2.5G may be GPRS or EDGE, so general it to 2G
                                return "2G";
                            // 3G
                            case TelephonyManager.NETWORK_TYPE_UMTS:// UMTS
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:// EVDO_0
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:// EVDO_A
                            case TelephonyManager.NETWORK_TYPE_HSDPA:// HSDPA
                            case TelephonyManager.NETWORK_TYPE_HSUPA:// HSUPA
                            case TelephonyManager.NETWORK_TYPE_HSPA:// HSPA
                            case TelephonyManager.NETWORK_TYPE_EVDO_B: // EVDO_B
                            case TelephonyManager.NETWORK_TYPE_EHRPD: // EHRPD
                            case TelephonyManager.NETWORK_TYPE_HSPAP: // HSPA+
                            case TelephonyManager.NETWORK_TYPE_IWLAN: // IWLAN
                                return "3G";

                            case TelephonyManager.NETWORK_TYPE_LTE:
                                return "4G";
                            case TelephonyManager.NETWORK_TYPE_NR: // NR
                                return "5G";
                            default:
                                return "Mobile";
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    /**
     * Opens this app's details page in system settings through a package: URI built from the
     * Activity's package name. startActivity is not wrapped in a catch, so an
     * ActivityNotFoundException travels up through invokeCallApp and makes invoke return
     * "restart_2".
     */
    public static void jumpAppSetting(String permission) {
        Activity context = Platform.getInstance().getActivity();

        String packageName = context.getPackageName();

        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        localIntent.setData(Uri.fromParts("package", packageName, null));

        context.startActivity(localIntent);
    }

    /**
     * Supplies the current Activity; the two tip strings are passed through for ImageUtil to use.
     */
    public static void saveImageToGallery(String pic_path, String file_name, String success_tip, String fail_tip) {
        ImageUtil.saveImageToGallery(Platform.getInstance().getActivity(), pic_path, file_name, success_tip, fail_tip);
    }

    /**
     * Resolves a string resource by name from the app's own package, but "lilith_sdk_app_id" is
     * first answered from Platform.getAppId() when that is non-empty. An unknown name makes
     * getIdentifier return 0, and getString(0) throws Resources.NotFoundException. That is not a
     * JSONException, so it reaches invoke, which returns "restart_2".
     */
    private String getStringResourceByName(String name) {
        Log.d("lilith", "getStringResourceByName ;" + name);
        if (name.equals("lilith_sdk_app_id")) {
            String appId = Platform.getInstance().getAppId();
            Log.d("lilith", "appId ;" + appId);
            if (appId != null && !appId.equals("")) {
                return appId;
            }
        }
        Activity activity = Platform.getInstance().getActivity();
        Resources resources = activity.getResources();
        int resId = resources.getIdentifier(name, "string", activity.getPackageName());
        return resources.getString(resId);
    }

    private void setExtraData(Bundle bundle) {
        SDKHelper.setExtraData(bundle);
    }

    /**
     * Joins Build.SUPPORTED_ABIS in preference order, each followed by a semicolon, and
     * lower-cases the result; ["arm64-v8a", "armeabi-v7a"] gives "arm64-v8a;armeabi-v7a;".
     */
    private String getArchString() {
        StringBuilder abiStr = new StringBuilder();
        for (String abi : Build.SUPPORTED_ABIS) {
            abiStr.append(abi);
            abiStr.append(';');
        }
        return abiStr.toString().toLowerCase();
    }

    /**
     * Serializes the strings from SignTools as a JSON array string such as ["x","y"]. It returns
     * "" only if building the array throws.
     */
    private static String getSignaturesJson() {
        ArrayList<String> list = SignTools.getSignature(Platform.getInstance().getActivity().getApplicationContext());

        try {
            JSONArray jsonArray = new JSONArray();
            for (String itemStr : list) {
                jsonArray.put(itemStr);
            }
            return jsonArray.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Builds a JSON object whose values are always strings from toString(), so {count=3} becomes
     * {"count":"3"}. Each entry has its own try, so an entry with a null key or value is logged
     * and skipped while the rest are kept.
     */
    public static JSONObject mapToJson(HashMap map) {
        JSONObject json = new JSONObject();
        Set<Object> set = map.entrySet();
        for (Iterator<Object> iterator = set.iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            try {
                json.put(key.toString(), value.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Copies only String values. bundle.getString returns null for entries of other types, and
     * putting null into a JSONObject removes the key, so an int entry is absent from the output.
     */
    public static JSONObject bundleToJson(Bundle bundle){
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                json.put(key, bundle.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Treats the app as freshly installed when its first-install and last-update times are equal,
     * which holds until the package is updated over an existing install. Each time is read in its
     * own try, so one failure leaves only that value at 0. If both lookups fail, both stay 0 and
     * the method returns true.
     */
    public static boolean isFirstLanunch()
    {
        Activity activity = Platform.getInstance().getActivity();
        long firstTime = 0;
        long updateTime = 0;

        try {
            firstTime = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            updateTime = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "firstTime: " + firstTime + " updateTime:" + updateTime);

        return firstTime == updateTime;
    }

    /**
     * Constant false, so the "isLowSystem" action always answers "false"; calls from this class
     * bind to this static method.
     */
    public static boolean isLowSystem()
    {
        return false;
    }
}
