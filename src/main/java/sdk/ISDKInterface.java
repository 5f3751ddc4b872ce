/*
 * Base for the platform SDK layer. getInstance builds sdk.SDKInterface by reflection and caches
 * it, and every other method is a default that the subclass may override. Lifecycle hooks only
 * log, most feature methods do nothing, and a few send a placeholder reply to native code so
 * callers still get an answer. Extending Observer gives subclasses the shared login and pay
 * observer mObserver. getDeviceInfo collects package, channel, notch and hardware data on a
 * background thread and sends it as JSON through JavaInterface.nativeMsgCallback.
 */
package sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;

import sh.galvadex.hgame.IJavaInterface;
import sh.galvadex.hgame.JavaInterface;
import sh.galvadex.hgame.NotchScreenHandler;
import sh.galvadex.hgame.platform.Platform;
import sh.galvadex.hgame.tools.HDeviceUtils;
import sh.galvadex.hgame.tools.HgameInterface;

/**
 * SDK实现的抽象定义
 */
public class ISDKInterface extends Observer {
    private static String TAG = "ISDKInterface";

    /**
     * Holds the single cached instance; it stays null until reflective creation succeeds.
     */
    protected static ISDKInterface sInstance;

    /**
     * 获取SDK实例
     */
    public static ISDKInterface getInstance() {
        // Creation is tried again on every call while sInstance is still null. If the class is
        // missing, each call logs an error and returns null, so callers must handle a null result.
        if (sInstance == null) {
            try {
                // The subclass needs a public no-argument constructor, and it must extend
                // ISDKInterface or the cast throws.
                Constructor constructor = Class.forName("sdk.SDKInterface").getConstructor();
                sInstance = (ISDKInterface) constructor.newInstance();
            } catch (Exception e) {
                Log.e(TAG,"[error] no sdk.SDKInterface found!");
                e.printStackTrace();
            }
        }
        return sInstance;
    }

    /**
     * 获取设备信息的接口，内容中包含包名、渠道名、刘海屏信息、硬件信息等
     *
     */
    public void getDeviceInfo(){
        // A new thread starts on every call, and the result arrives later through the native
        // callback rather than as a return value.
        new Thread(new Runnable(){
            @Override
            public void run() {
                JSONObject json = new JSONObject();

                // These static Platform and NotchScreenHandler fields are read when the thread
                // runs, so the JSON holds whatever they contain at that moment.
                String package_name = Platform.mPackageName;
                String channel_name = Platform.mChannelName;
                String region = Platform.mRegionDir;
                boolean is_notch_screen = NotchScreenHandler.isNotchScreen;
                boolean is_notch_screen_showing = NotchScreenHandler.isSystemNotchAreaShowing;
                boolean _isNotchSettingsOn_HW = NotchScreenHandler.isNotchSettingsOn_HW;
                // notchSize must have at least two elements, index 0 for width and index 1 for
                // height, or the thread fails before anything is sent.
                int width = NotchScreenHandler.notchSize[0];
                int height = NotchScreenHandler.notchSize[1];
                String notch_info_str = NotchScreenHandler.notchInfoStr;
                int androidBottomGestureBounds = NotchScreenHandler.androidBottomGestureBounds;
                // If a put throws, the remaining keys in this group are skipped, but the partly
                // filled object is still sent below.
                try {
                    json.put("package_name", package_name);
                    json.put("channel_name", channel_name);
                    json.put("region_name", region);
                    json.put("is_notch_screen", is_notch_screen);
                    json.put("is_notch_screen_showing", is_notch_screen_showing);
                    json.put("isNotchSettingsOn_HW", _isNotchSettingsOn_HW);
                    json.put("notch_size_width", width);
                    json.put("notch_size_height", height);
                    json.put("notch_info_str", notch_info_str);
                    json.put("androidBottomGestureBounds", androidBottomGestureBounds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // All hardware values are read before any put. If any HDeviceUtils call throws,
                // none of these six keys is added and the outer catch only prints the error.
                try {
                    long total_memory_size = HDeviceUtils.getTotalMemorySize();
                    String android_id = HDeviceUtils.getAndroidId();
                    String cpu_model = HDeviceUtils.getCPUModel();
                    String device_model = HDeviceUtils.getDeviceModel();
                    String os_version = HDeviceUtils.getOSVersion();
                    String channel_id = HDeviceUtils.getChannelID();
                    try {
                        json.put("android_id", android_id);
                        json.put("total_memory_size", total_memory_size);
                        json.put("cpu_model", cpu_model);
                        json.put("device_model", device_model);
                        json.put("os_version", os_version);
                        json.put("channel_id", channel_id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

                // The message is always sent under the name "getDeviceInfo", even when some or all
                // fields failed, so the native side must allow for missing keys.
                JavaInterface.nativeMsgCallback("getDeviceInfo", json.toString()); // platform信息的同步
            }
        }).start();
    }

    /**
     * The default lifecycle and input hooks below only write a debug log; subclasses override the
     * ones they need.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "sdk onCreate");
    }

    public void onDestroy() {
        Log.d(TAG, "sdk onDestroy");
    }

    public void onResume() {
        Log.d(TAG, "sdk onResume");
    }

    public void onPause() {
        Log.d(TAG, "sdk onPause");
    }

    public void shareToWeibo(Bundle extras) {
        Log.d(TAG, "zhuangqiang 45555");
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "sdk onNewIntent");
    }

    public void onRestart() {
        Log.d(TAG, "sdk onRestart");
    }

    public void onStop() {
        Log.d(TAG, "sdk onStop");
    }

    public void onStart() {
        Log.d(TAG, "sdk onStart");
    }

    public void onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "sdk onKeyUp");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "sdk onActivityResult");
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "sdk onRequestPermissionResult");
    }

    /**
     * Returns whatever activity Platform currently holds, which may be null before one is set.
     */
    protected Activity getActivity() {
        return Platform.getInstance().getActivity();
    }

    protected Application getApplication() {
        return Platform.getInstance().getApplication();
    }

    /**
     * The methods from here on are no-op defaults; calling one that a subclass does not override
     * does nothing.
     */
    public void login(Activity activity) {};
    public void shareToQQ(Bundle bundle){};
    public void shareToWechat(Bundle bundle){};
    public void shareToFriend(Bundle bundle){};
    public void onApplicationTerminate(){};
    public void genShareQRCode(Bundle data){};
    public void lilithSDKInit(){};
    public void setConversationExtraInfo(Bundle bundle){};
    public void showConversation(Activity activity,Bundle bundle){};
    public void setLilithSDKInfo(Bundle bundle){};
    /**
     * Replies at once with an empty payload under its own message name, so a native caller waiting
     * on this callback still receives one.
     */
    public void getLilithVipInfo(){
        IJavaInterface.nativeMsgCallback("getLilithVipInfo","");
    };
    public void initApp(Application application){};

    public void initLLHNetworkDiagnosis(JSONObject json){};
    public void manualLLHNetwork(JSONObject json){};
    public void switchOrLink(Activity activity){};
    /**
     * Defaults to true, while the other validity checks below default to false.
     */
    public boolean isSwitchOrLinkValid(){
        return true;
    }

    public void loginOrRegister(String param){};
    public void bindPhone(String param){};
    public void bindEmail(String param){};
    public void sendPhoneCode(String phoneNumber,int scene){};
    public void sendEmailCode(String email,int scene){};
    /**
     * An empty string is the "not available" value for this and the other string-returning
     * defaults.
     */
    public String getAppId(){
        return "";
    };
    public boolean isExitValid(){
        return false;
    };
    public void showPersonalInfo(Activity activity, String age, String gender){};
    public void startIdCertification(){};
    public String getLogicalPackageName(){
        return "";
    };
    public void bindLoginType(String loginType){};
    public void privacyAgreeCallback(){};
    public void setUpCustomerService(String appId,String region){};
    public void setLocale(String locale){};
    /**
     * Like the VIP query, this sends an empty reply so the native side is not left waiting.
     */
    public void getAdjustId(){
        IJavaInterface.nativeMsgCallback("getAdjustId","");
    };
    public void showTerms(Activity activity){};
    public void showSwitchAccount(Activity activity){};
    public void showHeimdallrCaptcha(String providerId, String taskId){};
    public void showCustomerServicePage(String exInfo){};
    public void pay(Activity activity,String productId, String orderId, JSONObject ext){};
    public void logout(Activity activity){};
    public void queryChannelCash(){};
    public void bindAuthorization(String param){};
    public void authorizeThirdAbroad(String param){};
    public void showBigVIP(String param){};
    public void onConsumeGoods(String[] products,String[] transactionIds){};
    public void querySku(String[] productIds){};
    public void callThirdPartyCharge(Activity activity){};
    public void initSDKConfig(Bundle bundle,HgameInterface hgameInterface){};
    public void h5Pay(Activity activity, String productId, String transcationId){};
    public void h5QuerySky(String[] productIds){};
    public void taptapSDkInit(){};
    public String openSdkWebView(String url){
        return "";
    };
    public void dealPupAuthEventOnLoginSussess(){};
    public void registerPupAuthEvent(){};
    public void showPrivacy(Bundle bundle, Activity activity, HgameInterface hgameInterface){};
    public void setCustomerServiceDebug(boolean enable){};
    public  void thirdPartyPay(Activity activity, JSONObject json){};
    public void getStoreCountryCode() {};
    public void getCashierConfig() {};
    public void attachBaseContext(Context context) {};
    public void onFrontCreate() {};
    public void showFaq(Activity activity, Bundle bundle) {};
    public void reportOnCreate() {};
    /**
     * -1 marks that no device score is available in the default.
     */
    public int getDeviceScore() {
        return -1;
    }
    public void fauUploadFile(String filePath, long uid) {};
    /**
     * Defaults to false, meaning not a new registration, unless a subclass reports otherwise.
     */
    public boolean isNewReg(){return false;};
    /**
     * The varargs extras allow any number of extra strings, and all of them are ignored here.
     */
    public void reportRevenue(String eventName, String currencyCode, String productId, double productPrice, String... extraData) {};
    public void report(String eventName, String eventToken, String...extraDatas) {};
    public void reportMsgToAliCloud(String msg) {};
    public void reportToLilithImmediate(String key, String val) {};
    /**
     * Both default to false, so the quit-login path and the SDK debug switch stay off unless
     * overridden.
     */
    public boolean isQuitLoginValid() { return  false; }
    public boolean getSdkDebugSwitch() { return false; }
    public void updateLLHNetExtensions(String extensions) {};
}
