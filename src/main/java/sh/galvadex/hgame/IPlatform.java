/*
 * Base of platform.Platform and the process-wide game state: the channel and version fields set by
 * AppApplication, the current activity, the launch and deep-link parameters, and the queue that
 * takes the native game's numbered commands (sendMessage) to MessageHandler on the UI thread. The
 * hooks that Platform hands on to the SDK do nothing here; the lifecycle ones keep the state above.
 */
package sh.galvadex.hgame;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;

import com.galnotra.sdk.base.strategy.InitManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import sdk.ICrashReporter;
import sh.galvadex.hgame.tools.HgameInterface;

public class IPlatform {
    private static final String TAG = "IPlatform";
    /** Extra of the intent a local notification opens the game with (see JavaInterface.sendNotify). */
    public static final String EXTRA_NOTIFY_ID = "notifyId";

    public static String mWebAppMode;
    public static String mRegionDir;
    public static String mPlatformName;
    public static String mChannelName;
    public static String mFlavorChannel;
    public static String mFlavorSDKName;
    public static String mObbMode;
    public static String mRevMode;
    public static String mVersionName;
    public static String mPackageName;
    public static String mVersionCode;
    /**
     * The debug flags are strings, "False" until set, not booleans.
     */
    public static String mDebugSwitch = "False";
    public static String mDebugPatch = "False";
    public static boolean mParkMode;
    public static boolean mSubLilithMode;
    public static Bundle savedInstanceState;

    /**
     * Created once by getInstance and kept for the life of the process, including the plain
     * fallback.
     */
    private static IPlatform sInstance;
    /**
     * Deep-link query values gathered from every launch and new intent. A key seen again is
     * overwritten; other keys stay until clearIntentBundle.
     */
    private static final HashMap<String, String> sIntentData = new HashMap<>();

    protected Activity mActivity;
    private Application mApplication;
    private MessageHandler mHandler;
    /**
     * Empty until an intent carrying the notify extra arrives.
     */
    private String mNotificationJumpStr = "";
    /** Set once the game is leaving (exit or restart), so that onDestroy starts no second restart. */
    private boolean mLeaving;

    /** The sh.galvadex.hgame.platform.Platform of this process, or a plain IPlatform without it. */
    public static synchronized IPlatform getInstance() {
        // Platform is loaded by name through its public no-arg constructor. Any failure, such as a
        // missing class or a throwing constructor, is logged and the plain IPlatform is cached, so
        // later calls do not try again.
        if (sInstance == null) {
            try {
                sInstance = (IPlatform) Class.forName("sh.galvadex.hgame.platform.Platform").getConstructor().newInstance();
            } catch (Exception e) {
                Log.e(TAG, "no class sh.galvadex.hgame.platform.Platform", e);
                sInstance = new IPlatform();
            }
        }
        return sInstance;
    }

    public static HashMap<String, String> getIntentData() {
        // Returns the shared map itself, so a caller's changes are seen everywhere.
        return sIntentData;
    }

    public static void clearIntentBundle() {
        sIntentData.clear();
    }

    /** The team-server (HD) build, from the manifest meta-data TEAM_SERVER. */
    public static boolean isTeamServer() {
        try {
            // Before initApp, mApplication is null and the NullPointerException is caught, so the
            // answer is false, as it is for a lookup failure.
            Application app = getInstance().mApplication;
            Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Missing meta-data, or a missing key, counts as false.
            return meta != null && meta.getBoolean("TEAM_SERVER", false);
        } catch (Exception e) {
            return false;
        }
    }

    public static String getEvnId() {
        return getEvnIdByType(isTeamServer());
    }

    /** The parkway environment configured for the game (first of ParkConfig's parkway_env_ids) or for
     * its HD edition (the second, when there is one). */
    public static String getEvnIdByType(boolean hdGame) {
        // Example: ids [a, b] give b for the HD game and a otherwise; a single id serves both; no
        // ids give an empty string.
        List<String> ids = InitManager.INSTANCE.parseConfiguredEnvIds();
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        return ids.get(hdGame && ids.size() > 1 ? 1 : 0);
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Application getApplication() {
        return mApplication;
    }

    public void initApp(Application app) {
        mApplication = app;
        // initApp creates the handler only when called on the main thread; otherwise initActivity
        // creates it.
        if (mHandler == null && Looper.myLooper() == Looper.getMainLooper()) {
            mHandler = new MessageHandler();
        }
    }

    public void initActivity(Activity activity) {
        mActivity = activity;
        // A new activity clears the leaving flag set by an earlier exit or restart.
        mLeaving = false;
        readIntent(activity.getIntent());
        if (mHandler == null) {
            mHandler = new MessageHandler();
        }
    }

    /** The game's writable root. */
    public String getAbsolutePath(Activity activity) {
        // Internal app storage, which needs no permission and is removed with the app.
        return activity.getFilesDir().getAbsolutePath();
    }

    public void sendMessage(int code) {
        sendMessage(code, null);
    }

    public void sendMessage(int code, Bundle bundle) {
        // A command sent before initApp or initActivity made the handler is logged and dropped,
        // not queued.
        if (mHandler == null) {
            Log.e(TAG, "message " + code + " before the game started");
            return;
        }
        // The code becomes the message's what, and the bundle, possibly null, becomes its obj.
        mHandler.obtainMessage(code, bundle).sendToTarget();
    }

    /** Restarts the game: the launcher activity in a new task and a new process (the native engine
     * lives once per process). */
    public void releadGame() {
        // A second call while leaving, or a call before initApp, does nothing.
        if (mLeaving || mApplication == null) {
            return;
        }
        mLeaving = true;
        Intent intent = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK removes
        // the old task's activities so the launcher comes up alone.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mApplication.startActivity(intent);
        if (mActivity != null) {
            mActivity.finish();
        }
        // The launch is scheduled before the kill, so the relaunch starts in a fresh process.
        Process.killProcess(Process.myPid());
    }

    public void exitGame() {
        // Unlike releadGame, exitGame has no guard and runs even when the game is already leaving.
        mLeaving = true;
        if (mActivity != null) {
            mActivity.finish();
        }
        Process.killProcess(Process.myPid());
    }

    public void setBuglyUid(String uid) {
        ICrashReporter.setReportUid(uid);
    }

    /** The id of the local notification the game was opened from, "" otherwise. */
    public String getNotificationJumpStr() {
        return mNotificationJumpStr;
    }

    public Bundle getUriQueryParams(Uri uri) {
        Bundle bundle = new Bundle();
        // Non-hierarchical URIs such as mailto: would make getQueryParameterNames throw, so they
        // give an empty bundle. For a repeated name the first value wins: ?a=1&a=2 gives a=1.
        if (uri != null && uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                bundle.putString(name, uri.getQueryParameter(name));
            }
        }
        return bundle;
    }

    private void readIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle query = getUriQueryParams(intent.getData());
        for (String key : query.keySet()) {
            sIntentData.put(key, query.getString(key));
        }
        // The int extra becomes text, so 7 becomes "7". An intent without the extra resets the
        // value to "", so onNewIntent replaces the id from the launch.
        mNotificationJumpStr = intent.hasExtra(EXTRA_NOTIFY_ID) ? String.valueOf(intent.getIntExtra(EXTRA_NOTIFY_ID, 0)) : "";
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onNewIntent(Intent intent) {
        // A new intent adds its query values to the shared map and replaces the notification id.
        readIntent(intent);
    }

    public void login() {
    }

    public void showPrivacy(Bundle info, Activity activity, HgameInterface hgameInterface) {
    }

    public void showBigVIP(String successExtra) {
    }

    public void getLilithVipInfo() {
    }

    public void updateLLHNetExtensions(String jsonstr) {
    }

    public void manualLLHNetwork(JSONObject jsonobj) {
    }

    public void initLLHNetworkDiagnosis(JSONObject jsonobj) {
    }

    public void initSDKConfig(Bundle authorParams, HgameInterface hgameInterface) {
    }

    public void lilithSDKInit() {
    }

    public void taptapSDkInit() {
    }

    public void pay(String productId, String extra, JSONObject params) {
    }

    public void thirdPartyPay(JSONObject ext) {
    }

    public void privacyAgreeCallback() {
    }

    public void callThirdPartyCharge() {
    }

    public void showFaq(Bundle bundle) {
    }

    public void showConversation(Bundle bundle) {
    }

    public void showTerms() {
    }

    public void switchOrLink() {
    }

    public void getDeviceInfo() {
    }

    public void reportRevenue(String eventId, String info, String currency, double revenue, String... strings) {
    }

    public void report(String reportInfo, String infoFlag, String... strings) {
    }

    public void reportToLilithImmediate(String eventId, String customParams) {
    }

    public void setConversationExtraInfo(Bundle bundle) {
    }

    public void querySku(String[] product) {
    }

    public void onConsumeGoods(String[] list, String[] tokenList) {
    }

    public void queryChannelCash() {
    }

    public void shareToFriend(Bundle bundle) {
    }

    public void shareToWechat(Bundle bundle) {
    }

    public void shareToQQ(Bundle bundle) {
    }

    public void shareToWeibo(Bundle bundle) {
    }

    public void genShareQRCode(Bundle bundle) {
    }

    public void setLilithSDKInfo(Bundle bundle) {
    }

    /**
     * False here, so the plain IPlatform reports the SDK debug switch as off.
     */
    public boolean getSdkDebugSwitch() {
        return false;
    }

    public void bindLoginType(String params) {
    }

    public void onFrontCreate() {
    }

    public void reportOnCreate() {
    }

    public void onDestroy() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onRestart() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onKeyUp(int keyCode, KeyEvent event) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onApplicationTerminate() {
    }

    public void startIdCertification() {
    }

    public void reportMsgToAliCloud(String content) {
    }

    /**
     * -1 here; the plain IPlatform gives no score.
     */
    public int getDeviceScore() {
        return -1;
    }

    public void setCustomerServiceDebug(boolean enable) {
    }

    public void setUpCustomerService(String appId, String region) {
    }

    public void showCustomerServicePage(String json) {
    }

    /**
     * Empty here, as are getLogicalPackageName and openSdkWebView below.
     */
    public String getAppId() {
        return "";
    }

    public String getLogicalPackageName() {
        return "";
    }

    public void setLocale(String language) {
    }

    public void registerPupAuthEvent() {
    }

    public void onLoginFinsh() {
    }

    /**
     * False here, so the plain IPlatform never reports a new registration.
     */
    public boolean isNewReg() {
        return false;
    }

    public void sendPhoneCode(String phone, int scene) {
    }

    public void sendEmailCode(String email, int scene) {
    }

    public void authorizeThirdAbroad(String json) {
    }

    public void loginOrRegister(String json) {
    }

    public String openSdkWebView(String url) {
        return "";
    }

    public void bindPhone(String json) {
    }

    public void bindEmail(String json) {
    }

    public void bindAuthorization(String json) {
    }

    public void showSwitchAccount() {
    }

    public void logout() {
    }
}
