/*
 * Adapts the game's platform calls to LilithSDK in its UI-less mode and sends results back to
 * native code through IJavaInterface or JavaInterface.nativeMsgCallback. Each result carries a tag
 * such as "querySku" or "bindPhone" and string payloads, usually JSON. Activity lifecycle hooks
 * forward to the SDK's report methods, and onCreate and onStart also set up deferred deep-link
 * sources whose URI query pairs are put into the map returned by
 * Platform.getInstance().getIntentData(). Account, payment, diagnosis and sharing calls parse
 * their arguments from Bundles or JSON strings and finish asynchronously in SDK callbacks. Two
 * static flags carry state between calls: a PupAuth event that is waiting for login, and whether
 * SDK configuration succeeded.
 */
package sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;

import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnDeferredDeeplinkResponseListener;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.galnotra.sdk.CustomerServiceInterface;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.SDKObserver;
import com.galnotra.sdk.SDKRemoteCallback;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.account.abroad.bean.AbroadAutoLoginParams;
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams;
import com.galnotra.sdk.account.abroad.bean.ThirdAbroadParams;
import com.galnotra.sdk.account.domestic.params.PhoneParams;
import com.galnotra.sdk.account.interfaces.account.BindFailResult;
import com.galnotra.sdk.account.interfaces.account.SendCodeResult;
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams;
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo;
import com.galnotra.sdk.base.manager.HeimdallrCaptchaManager;
import com.galnotra.sdk.base.model.LLHConfiguration;
import com.galnotra.sdk.base.model.LLHSDKEnvironment;
import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserInfo;
import com.galnotra.sdk.base.pupauth.PupAuthManager;
import com.galnotra.sdk.base.pupauth.PupAuthNotifyCallback;
import com.galnotra.sdk.base.strategy.pay.google.model.DisposableGoods;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.common.callback.ParkInitCallback;
import com.galnotra.sdk.common.constant.AreaCodeType;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PublisherType;
import com.galnotra.sdk.common.constant.SendCodeScene;
import com.galnotra.sdk.common.constant.SendCodeType;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.galnotra.sdk.common.util.ReportUtil;
import com.galnotra.sdk.core.async.SimpleResultCallback;
import com.galnotra.sdk.llhdiagnosis.IDiagnosis;
import com.galnotra.sdk.llhdiagnosis.LLHNetworkDiagnosis;
import com.galnotra.sdk.llhdiagnosis.LLHNetworkDiagnosisCallback;
import com.galnotra.sdk.payment.LLHProductPayParams;
import com.galnotra.sdk.payment.cashier.CashierOptionParams;
import com.galnotra.sdk.payment.cashier.LLHStoreKitPaymentPreference;
import com.galnotra.sdk.payment.iap.IapProductType;
import com.galnotra.sdk.report.LLHReport;
import com.galnotra.sdk.report.dap.DAPEvent;
import com.galnotra.sdk.report.dap.DAPPurchaseEvent;
import com.galnotra.sdk.special.uiless.LilithUILess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

import sh.galvadex.hgame.IJavaInterface;
import sh.galvadex.hgame.IPlatform;
import sh.galvadex.hgame.JavaInterface;
import sh.galvadex.hgame.NotchScreenHandler;
import sh.galvadex.hgame.PermissionUtil;
import sh.galvadex.hgame.platform.Platform;
import sh.galvadex.hgame.tools.AlertDialogUnit;
import sh.galvadex.hgame.tools.FauFileUtil;
import sh.galvadex.hgame.tools.HgameInterface;

/**
 * Most methods take the activity from Platform.getInstance().getActivity() rather than from their
 * arguments, so they assume the platform already holds a live activity when they run.
 */
public class SDKInterface extends ISDKInterface {
    private static String TAG = "SDKInterface";
    /**
     * Set when a PupAuth ready event arrives before any user is logged in, and read and cleared by
     * dealPupAuthEventOnLoginSussess. Because it is static, every instance shares it.
     */
    public static boolean isReceviePupAuthEvent = false;
    /**
     * Becomes true only in the initSuccess callback of initSDKConfig; nothing in this class sets
     * it back to false.
     */
    public static boolean isGlobalPrivacyAgree = false;
    // 用于监听Google原生Deeplink事件
    private SharedPreferences.OnSharedPreferenceChangeListener deepLinkListener;
    /**
     * The prefs file watched for deferred deep links. It is assigned in onStart and used again in
     * onStop to unregister, so onStop relies on onStart having run first. The listener is kept in
     * a field because SharedPreferences holds registered listeners only weakly; a listener
     * referenced nowhere else can be collected and stop firing.
     */
    private SharedPreferences preferences;
    /** The token-refresh observer of the last onCreate, replaced by the next one. */
    private SDKObserver tokenObserver;
    /**
     * Initialises the UI-less SDK with the Application, then fixes its language to Japanese and
     * its orientation to portrait. setLocale(String) can later replace the language from game
     * code.
     */
    @Override
    public void initApp(Application application) {
        LilithSDK.getInstance(LilithUILess.class).init(application);

        //设置SDK语言
        Locale locale = Locale.JAPAN;
        LilithSDK.getInstance(LilithUILess.class).setLocale(locale);

        Bundle bundle = new Bundle();
        bundle.putInt("PlayPhoneGravity", Gravity.BOTTOM | Gravity.LEFT);

        //设置SDK方向，竖屏Portrait
        int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        LilithSDK.getInstance(LilithUILess.class).setOrientation(screenOrientation);

        //注册PupAuth事件
        Platform.getInstance().registerPupAuthEvent();
    }

    /**
     * Only starts the SDK login flow on the given activity; nothing is reported back from this
     * method.
     */
    @Override
    public void login(Activity activity) {
        LilithSDK.getInstance(LilithUILess.class).startLogin(activity);
    }
    /**
     * Registers one PupAuth callback. When the SDK reports a ready page, it is shown at once if
     * queryCurrentUser() returns a user. Otherwise the event is remembered in
     * isReceviePupAuthEvent, and the page appears only when dealPupAuthEventOnLoginSussess runs
     * after login. Several ready events before login collapse into a single pending show.
     */
    @Override
    public void registerPupAuthEvent(){
        PupAuthManager.INSTANCE.registerPupAuthCallback(new PupAuthNotifyCallback() {
            @Override
            public void onReadyShow(String pupId) {
                User user = LilithSDK.getInstance(LilithUILess.class).queryCurrentUser(); //检查登录状态，再显示PupAuth界面
                if(user != null)
                {
                    // The callback has no activity of its own, so the platform's current activity
                    // hosts the PupAuth page.
                    Activity activity = Platform.getInstance().getActivity();
                    PupAuthManager.INSTANCE.startPupAuthActivity(activity);
                }
                else{
                    //记录isReceviePupAuthEvent,在登录成功后调用dealPupAuthEventOnLoginSussess函数
                    isReceviePupAuthEvent = true;
                }
            }
        });
    }
    /**
     * Call after a successful login. The page is shown at most once per pending event: the flag is
     * cleared before the activity starts, so a second call with no new event does nothing.
     */
    @Override
    public void dealPupAuthEventOnLoginSussess(){
        //登录成功后显示PupAuth界面
        if(isReceviePupAuthEvent)
        {
            isReceviePupAuthEvent = false;
            Activity activity = Platform.getInstance().getActivity();
            PupAuthManager.INSTANCE.startPupAuthActivity(activity);
        }
    }
    /**
     * Product type comes from SDKHelper.getExtraData(). A chargeType of exactly "Sub" selects
     * SUBS, and anything else, including lowercase "sub", stays INAPP. The optional extra JSON
     * adds cashier options. Missing keys keep their defaults: forceIAP false, empty paymentTraceId
     * and bonusName, preference 0 and bonusQuantity 1.
     */
    @Override
    public void pay(Activity activity, String sku, String orderId, JSONObject extra){
        // The default preference is the first enum constant. It is replaced below only when the
        // requested index is in range.
        LLHStoreKitPaymentPreference paymentPreference = LLHStoreKitPaymentPreference.values()[0];
        Bundle extraData = SDKHelper.getExtraData();
        String chargeType = "";
        String region = "";
        // Any exception while reading the bundle, including a null bundle, is caught here and
        // leaves chargeType and region empty. The purchase then still proceeds as INAPP with no
        // region.
        try {
            chargeType = extraData.getString("chargeType", "");
            region = extraData.getString("region", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        IapProductType productType = IapProductType.INAPP;
        if (chargeType.equals("Sub")) {
            productType = IapProductType.SUBS;
        }
        boolean isForceIapMode = false;
        String paymentTraceId = "";
        int payStrategy = 0;
        String bonusName = "";
        int bonusQuantity = 1;
        if(extra != null){
            isForceIapMode = extra.optBoolean("forceIAP", false);
            paymentTraceId = extra.optString("paymentTraceId", "");
            payStrategy = extra.optInt("preference", 0);
            bonusName = extra.optString("bonusName", "");
            bonusQuantity = extra.optInt("bonusQuantity", 1);
        }
        // With preference 2 and at least three constants, values()[2] is used. Preference -1, or
        // one past the last index, keeps values()[0] instead of throwing.
        if(payStrategy >= 0 && payStrategy < LLHStoreKitPaymentPreference.values().length){
            paymentPreference = LLHStoreKitPaymentPreference.values()[payStrategy];
        }
        CashierOptionParams cashierOptionParams = new CashierOptionParams(isForceIapMode, bonusName, bonusQuantity, paymentPreference, paymentTraceId);
        LLHProductPayParams payParams = new LLHProductPayParams(sku, productType, orderId, region);
        payParams.setCashierOptionParams(cashierOptionParams);
        LilithSDK.getInstance().startPay(activity, payParams);

        Log.d("SDKInterface", "pay: with type startPay");
    }
    /**
     * Only logs a message; no payment starts from this method or from callThirdPartyCharge below.
     */
    @Override
    public void thirdPartyPay(Activity activity, JSONObject extra) {
        Log.d("SDKInterface", "thirdPartyPay: wrong channel");
    }
    @Override
    public void callThirdPartyCharge(Activity activity) {
        Log.d("SDKInterface", "callThirdPartyCharge: wrong channel");
    }
    /**
     * Opens the SDK's protocol confirmation view on the caller's activity.
     */
    @Override
    public void showTerms(Activity act) {
        LilithSDK.getInstance(LilithUILess.class).startProtocolViewV2Confirm(act);
    }
    /**
     * Runs the base class setup first, then configures the SDK. It uses the environment id from
     * IPlatform.getEvnId(), STAGING when Platform.mParkMode is set and PRODUCTION otherwise,
     * abroad area codes, and Lilith as publisher. The game's own sdkonCreate(bundle) waits until
     * the SDK reports initSuccess, so game start-up depends on this configuration finishing.
     */
    @Override
    public void initSDKConfig(Bundle bundle, HgameInterface hgameInterface){
        super.initSDKConfig(bundle, hgameInterface);
        LLHConfiguration configuration = new LLHConfiguration();
        configuration.setEnvId(IPlatform.getEvnId());
        configuration.setLlHSDKEnvironment(Platform.mParkMode ? LLHSDKEnvironment.STAGING : LLHSDKEnvironment.PRODUCTION);
        configuration.setAreaCodeType(AreaCodeType.TYPE_ABROAD);
        configuration.setPublisherType(PublisherType.TYPE_LILITH);
        // the terms view can answer before start-up ends (a refusal there leaves the game)
        LilithSDK.getInstance(LilithUILess.class).addSDKObserver(mObserver);
        LilithSDK.getInstance(LilithUILess.class).initSDKConfig(Platform.getInstance().getActivity(), configuration, new ParkInitCallback() {
            @Override
            public void initSuccess() {
                // The order is: the game's sdkonCreate runs, then the privacy flag is set, then
                // native code receives "onGlobalProtocolResult" with "success".
                Log.d(SDKInterface.TAG, "initSDKConfig initSuccess");
                hgameInterface.sdkonCreate(bundle);
                SDKInterface.isGlobalPrivacyAgree = true;
                JavaInterface.nativeMsgCallback("onGlobalProtocolResult", "success");
            }

            @Override
            public void initFail(String errorCode) {
                // On failure, sdkonCreate is not called from here. The same bundle and
                // HgameInterface are handed to AlertDialogUnit.createDialog instead, and
                // isGlobalPrivacyAgree keeps its value.
                Log.d(SDKInterface.TAG, "initSDKConfig initFail");
                AlertDialogUnit.createDialog(Platform.getInstance().getActivity(), bundle, hgameInterface);
            }
        });
    }
    /**
     * Opens the SDK's combined switch-or-link account flow on the caller's activity.
     */
    @Override
    public void switchOrLink(Activity activity){
        LilithSDK.getInstance(LilithUILess.class).switchOrLinkAccount(activity);
    }

    /**
     * Counterpart of initApp: calls unInit on the same LilithUILess instance that initApp
     * initialised.
     */
    @Override
    public void onApplicationTerminate() {
        LilithSDK.getInstance(LilithUILess.class).unInit();
    }

    /**
     * Sends a DAP purchase event. A null currency code becomes an empty string before the event is
     * built. keyValue is turned into the parameter map by ReportUtil.createParameterMapFromArray,
     * so its layout must match what that helper expects.
     */
    @Override
    public void reportRevenue(String eventName, String currencyCode, String productId, double price, String... keyValue) {
        String currency = currencyCode;
        if (currency == null) {
            currency = "";
        }
        DAPPurchaseEvent event = new DAPPurchaseEvent(eventName, productId, price, currency);
        Map<String, String> params = ReportUtil.createParameterMapFromArray(keyValue);
        event.setParams(params);
        LLHReport.INSTANCE.sendDAPEvent(event);
    }
    /**
     * Sends a plain DAP event named eventName, with the same keyValue-to-map conversion as
     * reportRevenue.
     */
    @Override
    public void report(String eventName, String eventToken, String... keyValue){
        DAPEvent event = new DAPEvent(eventName);
        Map<String, String> params = ReportUtil.createParameterMapFromArray(keyValue);
        event.setParams(params);
        LLHReport.INSTANCE.sendDAPEvent(event);
    }
    /**
     * Copies role data from string values in the Bundle into a RoleInfo and reports it with
     * eventType as the event id. Every key defaults to "0", so a missing key yields 0 or "0".
     * Numeric keys must hold decimal text: Long.parseLong and Integer.parseInt throw
     * NumberFormatException on input such as "" or "12a", and nothing here catches it.
     */
    @Override
    public void setLilithSDKInfo(Bundle bundle){
        Log.d(TAG, "setLilithSDKInfo");
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setRoleId(bundle.getString("roleId", "0"));
        roleInfo.setRoleName(bundle.getString("roleName", "0"));
        roleInfo.setServerId(Long.parseLong(bundle.getString("serverId", "0")));
        roleInfo.setServerName(bundle.getString("serverName", "0"));
        // The guild id is read from the key "guildId" and stored through setGuidId.
        roleInfo.setGuidId(Long.parseLong(bundle.getString("guildId", "0")));
        roleInfo.setGuidName(bundle.getString("guildName", "0"));
        roleInfo.setLevel(Integer.parseInt(bundle.getString("level", "0")));
        roleInfo.setVipLevel(Integer.parseInt(bundle.getString("vipLevel", "0")));
        // Balance is parsed as an int, so a value above 2147483647 also throws
        // NumberFormatException.
        roleInfo.setBalance(Integer.parseInt(bundle.getString("balance", "0")));
        roleInfo.setCreateRoleTime(Long.parseLong(bundle.getString("createRoleTime", "0")));
        int eventId = Integer.parseInt(bundle.getString("eventType", "0"));
        Activity activity = Platform.getInstance().getActivity();
        LilithSDK.getInstance(LilithUILess.class).reportRoleInfo(activity, eventId, roleInfo);
    }
    /**
     * Passes the JSON string under eventKey straight to the SDK's immediate report without parsing
     * it here.
     */
    @Override
    public void reportToLilithImmediate(String eventKey, String jsonString){
        LilithSDK.getInstance(LilithUILess.class).reportJsonToLilithImmediate(eventKey, jsonString);
    }

    /**
     * Hooks up the SDK observers and the deep-link sources available at creation. Launch-intent
     * links and Adjust deferred links are only logged. Only the Facebook deferred app link has its
     * query pairs put into the platform's intent-data map.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LilithSDK.getInstance(LilithUILess.class).addSDKObserver(mObserver);
        // This observer forwards token refreshes to native code as "switch" with "success", the
        // app uid as decimal text and the new token. The from and channelIdx arguments are not
        // passed on.
        LilithSDK.getInstance().removeSDKObserver(tokenObserver);
        tokenObserver = new SDKObserver() {
            @Override
            protected void onAppTokenRefreshed(String from, long appUid, String appToken, int channelIdx) {
                IJavaInterface.nativeMsgCallback("switch", "success", String.valueOf(appUid), appToken);
            }
        };
        LilithSDK.getInstance().addSDKObserver(tokenObserver);
        Activity activity = Platform.getInstance().getActivity();
        //设置adjust的回调
        AdjustConfig config = new AdjustConfig(activity, "YOUR_ADJUST_APP_TOKEN", "production");
        config.setOnDeferredDeeplinkResponseListener(new OnDeferredDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {
                // The deferred link's query parameters are written to the log only; they are not
                // put into getIntentData().
                Bundle queryData = Platform.getInstance().getUriQueryParams(deeplink);
                Log.d(TAG, "intent params:" + queryData.toString());
                return false;
            }//true标识由Adjust直接打开，false标识由SDK外部处理
        });
        //读取启动Intent中的参数
        Intent intent = activity.getIntent();
        Uri uri = intent.getData();
        // A launch intent with no data leaves uri null and skips this block. When data is present,
        // its query parameters are only logged.
        if (uri != null) {
            Bundle queryData = Platform.getInstance().getUriQueryParams(uri);
            Log.d(TAG, "intent params:" + queryData.toString());
        }
        LilithSDK.getInstance(LilithUILess.class).reportOnCreate(activity);
        /*************初始化FB的APPLINK回调*************/
        FacebookSdk.setAutoInitEnabled(true);
        // The Facebook SDK is switched to auto-init and fully initialised before the deferred
        // app-link fetch below uses it.
        FacebookSdk.fullyInitialize();
        // The result arrives asynchronously, possibly after onCreate has returned. Code that reads
        // getIntentData() early may not yet see these keys.
        AppLinkData.fetchDeferredAppLinkData(activity, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                Log.d(TAG, "appLinkData: " + appLinkData);
                // 没有延迟链接时回调为null
                if (appLinkData == null) {
                    return;
                }
                Log.d(TAG, "appLinkData jsonObject: " + appLinkData.getAppLinkData());
                Log.d(TAG, "appLinkData uri: " + appLinkData.getTargetUri());
                // Only the target URI's query pairs are copied; the raw app-link JSON goes to the
                // log alone.
                Uri uri = appLinkData.getTargetUri();
                if(uri != null){
                    //取出app中的各个key，value对
                    Bundle queryData = Platform.getInstance().getUriQueryParams(uri);
                    Set<String> keys = queryData.keySet();
                    HashMap<String, String> map = Platform.getInstance().getIntentData();
                    // Each query pair is put into the map from getIntentData(), and a key already
                    // there takes the new value. For example, a target query ?a=1&b=2 puts a→"1"
                    // and b→"2".
                    for (String key : keys) {
                        map.put(key, queryData.getString(key));
                    }
                    Log.d(TAG, "intent params:" + map.toString());
                }
            }
        });
    }

    /**
     * Removes mObserver, the observer that onCreate added first.
     */
    @Override
    public void onDestroy() {
        LilithSDK.getInstance(LilithUILess.class).removeSDKObserver(mObserver);
    }

    /**
     * Reports resume to the SDK, using the platform's current activity rather than an argument.
     */
    @Override
    public void onResume() {
        Activity activity = Platform.getInstance().getActivity();
        LilithSDK.getInstance(LilithUILess.class).reportResume(activity);
    }

    /**
     * Reports pause to the SDK, using the platform's current activity.
     */
    @Override
    public void onPause() {
        Activity activity = Platform.getInstance().getActivity();
        LilithSDK.getInstance(LilithUILess.class).reportPause(activity);
    }

    /**
     * Passes the new intent to the SDK. Its data is not parsed for deep-link parameters here,
     * unlike the launch intent in onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Activity activity = Platform.getInstance().getActivity();
        LilithSDK.getInstance(LilithUILess.class).reportOnNewIntent(activity,intent);
    }

    /**
     * Reports start, then builds a new listener on the deferred deep-link prefs file. A fresh
     * listener is created on every start and removed in onStop, so calls must alternate start and
     * stop. Two starts without a stop would leave the first listener registered.
     */
    @Override
    public void onStart() {
        Activity activity = Platform.getInstance().getActivity();
        LilithSDK.getInstance(LilithUILess.class).reportStart(activity);
        preferences = activity.getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE);
        deepLinkListener = (sharedPreferences, key) -> {
            Log.d("DEEPLINK_LISTENER", "Deep link" + "changed");
            // Reacts only to writes of the "deeplink" key; changes to other keys such as
            // "timestamp" are ignored. The stored value is parsed as a URI and its query pairs are
            // put into getIntentData(), where existing keys take the new values.
            if ("deeplink".equals(key)) {
                String deeplink = sharedPreferences.getString(key, null);
                // The timestamp is stored as a long holding the raw bits of a double, so
                // Double.longBitsToDouble turns it back into the number.
                long t = sharedPreferences.getLong("timestamp", 0);
                Double timestamp = Double.longBitsToDouble(t);
                Log.d("DEEPLINK_LISTENER", "Deep link" + "retrieved: " + deeplink);
                Uri uri = Uri.parse(deeplink);
                if(uri != null){
                    //取出app中的各个key，value对
                    Bundle queryData = Platform.getInstance().getUriQueryParams(uri);
                    Set<String> keys = queryData.keySet();
                    HashMap<String, String> map = Platform.getInstance().getIntentData();
                    for (String key_item : keys) {
                        map.put(key_item, queryData.getString(key_item));
                    }
                    Log.d(TAG, "intent params:" + map.toString());
                }
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(deepLinkListener);
    }

    /**
     * Reports stop and unregisters the listener installed by onStart. The field is cleared so the
     * next onStart installs a fresh one.
     */
    @Override
    public void onStop() {
        Activity activity = Platform.getInstance().getActivity();
        LilithSDK.getInstance(LilithUILess.class).reportStop(activity);
        preferences.unregisterOnSharedPreferenceChangeListener(deepLinkListener);
        deepLinkListener = null;
    }

    /**
     * Passes key-up events to the SDK together with the platform's current activity.
     */
    @Override
    public void onKeyUp(int keyCode, KeyEvent event) {
        Activity activity = Platform.getInstance().getActivity();
        LilithSDK.getInstance(LilithUILess.class).reportKeyUpEvent(activity, keyCode, event);
    }

    /**
     * Chooses one share path. A non-empty image_file_path shares a photo through doShareToTwitter;
     * otherwise a non-empty link_url is shared as text with twitterShareText. If both are empty,
     * nothing happens and no result reaches native code. In either path the share result is only
     * logged.
     */
    @Override
    public void shareToFriend(Bundle bundle) {
        String filePath = bundle.getString("image_file_path", "");
        String linkUrl = bundle.getString("link_url", "");
        String previewImageUrl = bundle.getString("preview_url", "");
        String title = bundle.getString("title", "");
        String description = bundle.getString("desc", "");
        Activity activity = Platform.getInstance().getActivity();
        if (!TextUtils.isEmpty(filePath)) {
            Log.d(TAG, "share photo twitter:" + filePath);
            doShareToTwitter(bundle);
        }else if(!TextUtils.isEmpty(linkUrl)){
            Log.d(TAG, "share link :" + linkUrl + " <<>> " + previewImageUrl + " <<>> " + title + " <<>> " + description);
            LilithSDK.getInstance().twitterShareText(activity, linkUrl, new SDKRemoteCallback() {
                @Override
                public void onCallback(boolean success, int code, Bundle data) {
                    Log.d(TAG, "share link result :" + success + " i: " + code);
                }
            });
        }
    }

    /**
     * Copies the image to a location outside the app's private files, then shares that copy with
     * the desc text. The file name is the last "/"-separated segment:
     * "/data/user/0/app/files/shot.png" gives "shot.png".
     */
    private void doShareToTwitter(Bundle bundle) {
        String filePath = bundle.getString("image_file_path", "");
        String description = bundle.getString("desc", "");
        Activity activity = Platform.getInstance().getActivity();
        Log.d(TAG, "filePath: " + filePath);
        String[] fileDirs = filePath.split("/");
        String fileName = fileDirs[fileDirs.length-1];
        String externalFilePath = "";
        // 安卓10及以上导出到应用的外部图片目录
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below Android 10 the copy goes to the root of shared external storage. From Android
            // 10 on it goes to the app-specific Pictures directory, which needs no storage
            // permission to write.
            externalFilePath = Environment.getExternalStorageDirectory().getPath()
                    + "/" + fileName;
        } else {
            externalFilePath = Platform.getInstance().getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    + "/" + fileName;
        }
        Log.d(TAG, "externalFilePath: " + externalFilePath);
        try {
            File file1 = new File(filePath);
            File file2 = new File(externalFilePath);
            // Creates only the immediate parent directory with mkdir, not missing ancestors. A
            // failure here is printed, and the copy is still attempted.
            if (!file2.exists()) {
                try{
                    File dir = file2.getParentFile();
                    if(!dir.exists()){
                        dir.mkdir();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // createNewFile does nothing when the file exists. The copy that follows truncates and
            // rewrites it, so an older file with the same name is replaced.
            file2.createNewFile();
            copyFileUsingFileChannels(file1, file2);// 转移到外部目录
            // Shares the external copy, not the original path. Any exception during creation or
            // copying skips the share entirely, and the share result is only logged.
            LilithSDK.getInstance().twitterSharePhoto(activity, description, externalFilePath, new SDKRemoteCallback() {
                @Override
                public void onCallback(boolean success, int code, Bundle data) {
                    Log.d(TAG, "share photo result :" + success + " i: " + code);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Copies source into dest through NIO channels, asking for inputChannel.size() bytes from
     * offset 0. Opening dest with FileOutputStream truncates it first, so dest ends with the
     * source's contents rather than leftover bytes from a longer older file.
     */
    private static void copyFileUsingFileChannels(File source, File dest) throws IOException {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            inputChannel.close();
            outputChannel.close();
        }
    }

    /**
     * Debug here means the park mode flag. The same flag selects the STAGING environment in
     * initSDKConfig and the debug VIP URL in showBigVIP.
     */
    @Override
    public boolean getSdkDebugSwitch() {
        return Platform.mParkMode;
    }

    /**
     * Splits SKUs by whether the id contains "sub" anywhere, case-sensitively. "month_sub_1" goes
     * to subscriptions, while "SUB_1" and "gem_100" go to one-time products. Each non-empty group
     * is queried separately and answers with its own "querySku" message. Native code can therefore
     * receive two messages, each a JSON object mapping product id to formatted price. An empty
     * group sends nothing.
     */
    @Override
    public void querySku(String[] skuArray){
        // 分为订阅组与商品组
        ArrayList<String> skuList = new ArrayList<String>();
        ArrayList<String> subsList = new ArrayList<String>();
        for (int i = 0; i < skuArray.length; i++) {
            if (skuArray[i].indexOf("sub") >= 0 ){
                subsList.add(skuArray[i]);
            }else{
                skuList.add(skuArray[i]);
            }
        }
        // 查询商品价格
        String[] skus = new String[skuList.size()];
        for (int i=0; i<skuList.size(); i++)
        {
            skus[i] = skuList.get(i);
        }
        String[] subs = new String[subsList.size()];
        for (int i=0; i<subsList.size(); i++)
        {
            subs[i] = subsList.get(i);
        }
        if(skus.length > 0) {
            LilithSDK.getInstance(LilithUILess.class).querySkuItemDetails(skus, new SDKRemoteCallback() {
                @Override
                public void onCallback(boolean success, int i, Bundle bundle) {
                    Log.d("hgame", "querySku result: " + success);
                    // Nothing is sent when the query fails or the bundle lacks "google_orders", so
                    // native code must not wait for a reply. A success with no orders sends "{}".
                    // Orders without DisposableGoods are skipped, and for a repeated product id
                    // the last price wins.
                    if (success && bundle != null && bundle.containsKey("google_orders")) {
                        JSONObject object = new JSONObject();
                        List<GoogleOrder> orders = (List<GoogleOrder>) bundle.getSerializable("google_orders");
                        if (orders != null && !orders.isEmpty()) {
                            for (GoogleOrder item : orders) {
                                try {
                                    DisposableGoods goods = item.getDisposableGoods();
                                    if (goods != null) {
                                        object.put(goods.getProductId(), goods.getFormattedPrice());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        IJavaInterface.nativeMsgCallback("querySku", object.toString());
                    }
                }
            });
        }
        if(subs.length > 0) {
            // Subscription prices are read the same way: from getDisposableGoods() of each order
            // under the same "google_orders" key, reported under the same tag.
            LilithSDK.getInstance(LilithUILess.class).querySkuItemDetailsSub(subs, new SDKRemoteCallback() {
                @Override
                public void onCallback(boolean success, int i, Bundle bundle) {
                    Log.d("hgame", "querySku result: " + success);
                    if (success && bundle != null && bundle.containsKey("google_orders")) {
                        JSONObject object = new JSONObject();
                        List<GoogleOrder> orders = (List<GoogleOrder>) bundle.getSerializable("google_orders");
                        if (orders != null && !orders.isEmpty()) {
                            for (GoogleOrder item : orders) {
                                try {
                                    DisposableGoods goods = item.getDisposableGoods();
                                    if (goods != null) {
                                        object.put(goods.getProductId(), goods.getFormattedPrice());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        IJavaInterface.nativeMsgCallback("querySku", object.toString());
                    }
                }
            });
        }
    }
    /**
     * Collects device and platform fields on a new thread and reports them as one JSON object
     * under "getDeviceInfo". The callback therefore runs off the calling thread, after this method
     * has returned. Each call starts its own thread, so overlapping calls may answer in any order.
     */
    @Override
    public void getDeviceInfo() {
        //开启一个线程，因为部分字段存在耗时操作
        Thread mThread = new Thread(new Runnable(){
            public void run(){
                Activity activity = Platform.getInstance().getActivity();
                JSONObject jsonObject = new JSONObject();
                // The "idfa" key carries DeviceUtils.getDeviceId, and "google_aid" carries the
                // value from DeviceUtils.getGoogleAdId.
                String idfa = DeviceUtils.getDeviceId(activity);
                String google_aid = DeviceUtils.getGoogleAdId(activity);
                String os_version = DeviceUtils.getOSVersion();
                String device_model = DeviceUtils.getDeviceModel();
                String channel_id = AppUtils.getChannelID(activity);
                String package_name = Platform.mPackageName;
                String android_id = DeviceUtils.getAndroidId(activity);
                long total_memory_size = DeviceUtils.getTotalMemorySize();
                String cpu_model = DeviceUtils.getCPUModel();
                String channel_name = Platform.mChannelName;
                String region_name = Platform.mRegionDir;
                boolean is_notch_screen = NotchScreenHandler.isNotchScreen;
                boolean is_notch_screen_showing = NotchScreenHandler.isSystemNotchAreaShowing;
                // Reads notchSize[0] as width and notchSize[1] as height, so notchSize must hold
                // at least two entries by the time this thread runs.
                int notch_size_width = NotchScreenHandler.notchSize[0];
                int notch_size_height = NotchScreenHandler.notchSize[1];
                try {
                    jsonObject.put("idfa", idfa);
                    jsonObject.put("google_aid", google_aid);
                    jsonObject.put("os_version", os_version);
                    jsonObject.put("device_model", device_model);
                    jsonObject.put("channel_id", channel_id);
                    jsonObject.put("package_name", package_name);
                    jsonObject.put("android_id", android_id);
                    jsonObject.put("total_memory_size", total_memory_size);
                    jsonObject.put("cpu_model", cpu_model);
                    jsonObject.put("channel_name", channel_name);
                    jsonObject.put("region_name", region_name);
                    jsonObject.put("is_notch_screen", is_notch_screen);
                    jsonObject.put("is_notch_screen_showing", is_notch_screen_showing);
                    jsonObject.put("notch_size_width", notch_size_width);
                    jsonObject.put("notch_size_height", notch_size_height);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent even when a put failed, with whatever keys were added before the failure.
                IJavaInterface.nativeMsgCallback("getDeviceInfo", jsonObject.toString());
            }
        });
        mThread.start();

    }

    /**
     * Passes the debug switch for customer service straight to the SDK.
     */
    @Override
    public void setCustomerServiceDebug(boolean isDebug) {
        LilithSDK.getInstance(LilithUILess.class).setCustomerServiceDebug(isDebug);
    }

    /**
     * Registers the customer service account and relays notifications as "conversation_notify".
     * Code 1 sends "1", code 2 sends "0", and any other code sends nothing.
     */
    @Override
    public void setUpCustomerService(String appId, String region){
        LilithSDK.getInstance(LilithUILess.class).setUpCustomerService(appId, region, new CustomerServiceInterface.CustomerServiceListener() {
            @Override
            public void onReceiveNotification(int type) {
                Log.e("test","=== onReceiveNotification === " + type);
                switch (type){
                    case 1:
                        JavaInterface.nativeMsgCallback("conversation_notify", Integer.toString(1));
                        break;
                    case 2:
                        JavaInterface.nativeMsgCallback("conversation_notify", Integer.toString(0));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Opens the SDK's customer service page with the given extra info.
     */
    @Override
    public void showCustomerServicePage(String exInfo) {
        LilithSDK.getInstance(LilithUILess.class).showCustomerServicePage(exInfo);
    }

    /**
     * Returns the app id reported by the SDK.
     */
    @Override
    public String getAppId() {
        return LilithSDK.getInstance(LilithUILess.class).getAppId();
    }

    /**
     * Parses a language_country string. "ja_JP" gives Locale("ja","JP"), and "en" gives
     * Locale("en",""). Parts after the second are ignored, so "zh_Hant_TW" keeps only "zh" and
     * "Hant". An empty string gives an empty locale.
     */
    @Override
    public void setLocale(String localeName) {
        Log.d(TAG, "setLocale: " + localeName);
        // 拆分字符串
        String language = "";
        String country = "";
        String[] parts = localeName.split("_");
        for (int i = 0; i < parts.length; i++) {
            if(i == 0) {
                language = parts[i];
            }
            else if(i == 1) {
                country = parts[i];
            }
        }
        Locale locale = new Locale(language, country);
        LilithSDK.getInstance(LilithUILess.class).setLocale(locale);
    }

    /**
     * Synchronously builds a JSON string of the current user's linked login types. A key is
     * present only when its flag is true, and it always holds 1. With no user, or nothing linked,
     * the result is "{}".
     */
    public static String getUserInfo() {
        Log.d(TAG, "getUserInfo: ");
        JSONObject object = new JSONObject();
        UserInfo userInfo = LilithSDK.getInstance(LilithUILess.class).queryCurrentUserInfo();
        if (userInfo != null) {
            Log.d(TAG, "getUserInfo1: ");
            Map<String, String> emailInfo = userInfo.getLoginTypeInfo(LoginType.TYPE_EMAIL_LOGIN);
            int isLinkedEmail = (emailInfo != null) ? 1: 0;
            emailInfo = userInfo.getLoginTypeInfo(LoginType.TYPE_LILITH_LOGIN);
            // This second lookup can raise the flag to 1 but never clear it. Email alone, Lilith
            // alone, or both all give isLinkedEmail 1.
            isLinkedEmail = (emailInfo != null) ? 1: isLinkedEmail;
            int isLinkedGoogle = userInfo.getLoginTypeInfo(LoginType.TYPE_GOOGLE_LOGIN) != null ? 1 : 0;
            int isLinkedFacebook = userInfo.getLoginTypeInfo(LoginType.TYPE_FACEBOOK_LOGIN) != null ? 1 : 0;
            boolean isDomesticHasBindAnyOne = userInfo.domesticHasBindAnyOne();
            boolean isAboradHasBindAnyOne = userInfo.aboradHasBindAnyOne();
            try {
                if(isLinkedEmail != 0){
                    object.put("isLinkedEmail", 1);
                }
                if(isLinkedEmail != 0){
                   object.put("isLinkedEmail", 1);
                }
                if(isLinkedGoogle != 0){
                   object.put("isLinkedGoogle", 1);
                }
                if(isLinkedFacebook != 0){
                   object.put("isLinkedFacebook", 1);
                }
                if(isDomesticHasBindAnyOne){
                    object.put("isDomesticHasBindAnyOne", 1);
                }
                if(isAboradHasBindAnyOne){
                    object.put("isAboradHasBindAnyOne", 1);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Returned to the caller as text rather than sent through nativeMsgCallback.
        return object.toString();
    }

    /**
     * Opens the VIP page in the SDK's full-screen browser. param must be JSON with game_role_id,
     * game_role_name, game_server_id, game_channel and game_region. A missing key or bad JSON
     * throws JSONException, which is printed, and nothing opens. Optional vip_url_debug and
     * vip_url_release replace the default base URLs.
     */
    @Override
    public void showBigVIP(String param) {
        Log.d(TAG, "******************show Big VIP******************");
        boolean isDebug = getSdkDebugSwitch();
        try {
            JSONObject jsonObj = new JSONObject(param);
            String game_role_id = jsonObj.getString("game_role_id");
            String game_role_name = jsonObj.getString("game_role_name");
            String game_server_id = jsonObj.getString("game_server_id");
            String game_channel = jsonObj.getString("game_channel");
            String game_region = jsonObj.getString("game_region");
            String vip_url_debug = "https://pass-test.portal.example/ingame";
            if(jsonObj.has("vip_url_debug")){ //给大vip指定URL接口，便于后台调试
                vip_url_debug = jsonObj.getString("vip_url_debug");
            }
            String vip_url_release = "https://pass.portal.example/ingame";
            if(jsonObj.has("vip_url_release")){ //给大vip指定URL接口，便于后台调试
                vip_url_release = jsonObj.getString("vip_url_release");
            }
            // Requires a logged-in user with userInfo; otherwise the method logs and returns
            // without opening anything.
            User user = LilithSDK.getInstance(LilithUILess.class).queryCurrentUser();
            if(user == null || user.userInfo == null){
                Log.d(TAG, "showBigVIP error: User is NULL");
                return;
            }
            Activity activity = Platform.getInstance().getActivity();
            // An empty Lilith id sends the player to the SDK's email binding screen instead. This
            // method does not open the VIP page after binding.
            String vipId = LilithSDK.getInstance(LilithUILess.class).queryLilithId();
            if(TextUtils.isEmpty(vipId)){
                Log.d(TAG, "showBigVIP error: User is not vip");
                LilithSDK.getInstance(LilithUILess.class).startBindEmailUseSDK(activity);
                return;
            }
            // 组装URL
            String url = vip_url_release;
            // Park mode selects the debug base URL; otherwise the release URL is used.
            if(isDebug) {
                url = vip_url_debug;
            }
            // The query string is built by appending fields in order. server_id joins region and
            // server with "-", so region "jp" and server "3" give server_id=jp-3. open_id joins
            // channel and app uid the same way, for example channel "gp" and uid 1001 give
            // "gp-1001". The Lilith id is queried again here for vip_id.
            url += "?" + String.format("vip_sdk_version=%s", AppUtils.getSDKVersionName(activity));
            url += "&" + String.format("vip_sdk_platfrom=%s", "Android");
            url += "&" + String.format("locale=%s", AppUtils.getAppLocale(activity).toLanguageTag());
            url += "&" + String.format("orientation=%s", "portrait");
            url += "&" + String.format("vip_id=%s",LilithSDK.getInstance(LilithUILess.class).queryLilithId());
            url += "&" + String.format("app_token=%s", user.getAppToken());
            url += "&" + String.format("role_id=%s", Uri.encode(game_role_id));
            url += "&" + String.format("role_name=%s", Uri.encode(game_role_name));
            url += "&" + String.format("server_id=%s-%s", Uri.encode(game_region), Uri.encode(game_server_id));
            url += "&" + String.format("app_id=%s", LilithSDK.getInstance(LilithUILess.class).getAppId());
            url += "&" + String.format("app_uid=%s", Long.toString(user.getAppUid()));
            url += "&" + String.format("open_id=%s-%s", Uri.encode(game_channel), Long.toString(user.getAppUid()));
            url += "&" + String.format("source=%s", "entrance");
            Log.d(TAG, "show showBigVIP");
            LilithSDK.getInstance(LilithUILess.class).startFullScreenBrowserActivity(activity,
                    url,
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports region, Lilith id, app id, uid, token and debug mode as JSON under
     * "getLilithVipInfo". With no logged-in user, uid is 0 and token is empty. If building the
     * JSON fails, an empty string is sent under the same tag.
     */
    @Override
    public void getLilithVipInfo() {
        String lilithRegion = LilithSDK.getInstance(LilithUILess.class).getExportApplicationInfo().getSdkServerRegion();
        String lilithVipId = LilithSDK.getInstance(LilithUILess.class).queryLilithId();
        String lilithAppId = LilithSDK.getInstance(LilithUILess.class).getAppId();
        long lilithAppUid = 0;
        String lilithAppToken = "";
        User user = LilithSDK.getInstance(LilithUILess.class).queryCurrentUser();
        if(user != null){
            lilithAppUid = user.getAppUid();
            lilithAppToken =  user.getAppToken();
        }

        JSONObject jsonObj = new JSONObject();
        try{
            jsonObj.put("sdk_region", lilithRegion);
            jsonObj.put("sdk_vip_id", lilithVipId);
            jsonObj.put("sdk_app_id", lilithAppId);
            jsonObj.put("sdk_app_uid", lilithAppUid);
            jsonObj.put("sdk_app_token", lilithAppToken);
            jsonObj.put("sdk_debug_mode", getSdkDebugSwitch());
            IJavaInterface.nativeMsgCallback("getLilithVipInfo",jsonObj.toString());
        }catch (JSONException e){
            e.printStackTrace();
            IJavaInterface.nativeMsgCallback("getLilithVipInfo","");
        }
    }

    /**
     * Forwards every result to the base class and then to the SDK. For PermissionUtil.REQUEST_CODE
     * it also turns the result into a permission callback for WRITE_EXTERNAL_STORAGE, so the
     * platform's permission handler receives the same shape as a normal permission request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = Platform.getInstance().getActivity();
        LilithSDK.getInstance(LilithUILess.class).onActivityResult(activity, requestCode, resultCode, data);
        if(requestCode == PermissionUtil.REQUEST_CODE){
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            int ret = PackageManager.PERMISSION_GRANTED;
            // On Android 11 and later the grant follows the all-files access state. It is 0
            // (PackageManager.PERMISSION_GRANTED) when isExternalStorageManager() is true, and -1
            // (PERMISSION_DENIED) otherwise. Below Android 11, ret stays 0, so the callback always
            // reports granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // 安卓11权限判断
                if(Environment.isExternalStorageManager()){
                    ret = PackageManager.PERMISSION_GRANTED;
                } else {
                    ret = PackageManager.PERMISSION_DENIED;
                }
            }
            String[] permissions = {permission};
            int[] grantResults = {ret};
            Platform.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * After the base class handles param, sets the diagnosis device id to the Android id and turns
     * on multi-port detection. With no current activity it logs and returns before either step.
     */
    @Override
    public void initLLHNetworkDiagnosis(JSONObject param){
        super.initLLHNetworkDiagnosis(param);
        Log.d("SDKInterface", "initLLHNetworkDiagnosis");
        // [[诊断] 1. 设置设备标识ID
        Activity act = Platform.getInstance().getActivity();
        if(act == null){
            Log.d("SDKInterface", "act null");
            return;
        }
        String deviceId = DeviceUtils.getAndroidId(act);
        Log.d("SDKInterface", "setUtdid DeviceId:" + deviceId);
        LLHNetworkDiagnosis.INSTANCE.setUtdid(act, deviceId);
        // [[诊断] 2. 开启多端口同时探测
        LLHNetworkDiagnosis.INSTANCE.setMultiplePortsDetect(true);
    }

    /**
     * Tags diagnosis data with userId under the "userId" key. Concatenating with "" turns a null
     * userId into the text "null".
     */
    @Override
    public void updateLLHNetExtensions(String userId){
        super.updateLLHNetExtensions(userId);
        // [[诊断] 绑定用户信息userId
        Log.d("SDKInterface", "updateLLHNetExtensions userId:" + userId);
        Map<String, String> extensions = new HashMap<>();
        extensions.put("userId", "" + userId);
        LLHNetworkDiagnosis.INSTANCE.updateExtensions(extensions);
    }

    /**
     * Starts dns, mtr, ping, tcpPing, http and tag diagnoses one after another without waiting;
     * each result goes only to the log. param must hold "extra" as a JSON string containing all
     * eight keys. Any missing key aborts with a printed JSONException before any diagnosis starts.
     */
    @Override
    public void manualLLHNetwork(JSONObject param){
        super.manualLLHNetwork(param);
        // [[诊断] 手动发起诊断
        Log.d("SDKInterface", "manualLLHNetwork");

        try{
            String extra = param.getString("extra");
            // extra is parsed a second time because it arrives as a string nested inside param,
            // for example {"extra":"{\"dnsStr\":...}"}.
            JSONObject jsonObject = new JSONObject(extra);
            // dnsStr is later passed as both arguments of the dns call.
            String dnsStr = jsonObject.getString("dnsStr");
            String mtrStr = jsonObject.getString("mtrStr");
            String pingStr = jsonObject.getString("pingStr");
            String tcpPingStr = jsonObject.getString("tcpPingStr");
            String httpStr = jsonObject.getString("httpStr");
            String portStr = jsonObject.getString("portStr");
            String tagStr = jsonObject.getString("tagStr");
            String payloadStr = jsonObject.getString("payloadStr");
            // dns诊断
            LLHNetworkDiagnosis.INSTANCE.dns(dnsStr, dnsStr, new LLHNetworkDiagnosisCallback() {
                @Override
                public void onComplete(String type, String ret) {
                    Log.d("SDKInterface", "manualLLHNetwork dns type:" + type + " ret:" + ret);
                }
            });
            // mtr探测
            LLHNetworkDiagnosis.INSTANCE.mtr(mtrStr, new LLHNetworkDiagnosisCallback() {
                @Override
                public void onComplete(String type, String ret) {
                    Log.d("SDKInterface", "manualLLHNetwork mtr type:" + type + " ret:" + ret);
                }
            });
            // ping诊断
            LLHNetworkDiagnosis.INSTANCE.ping(pingStr, new LLHNetworkDiagnosisCallback() {
                @Override
                public void onComplete(String type, String ret) {
                    Log.d("SDKInterface", "manualLLHNetwork http ping:" + type + " ret:" + ret);
                }
            });
            // tcpPing请求诊断
            IDiagnosis.TCPPingRequest req = new IDiagnosis.TCPPingRequest.Builder()
                    .setDomain(tcpPingStr)
                    .setPort(Integer.parseInt(portStr))
                    .setPayload(payloadStr)
                    .build();
            // portStr must be decimal text. Integer.parseInt throws NumberFormatException, which
            // the JSONException handler does not catch, and by then dns, mtr and ping have already
            // started.
            LLHNetworkDiagnosis.INSTANCE.tcpPing(req, new LLHNetworkDiagnosisCallback() {
                @Override
                public void onComplete(String type, String ret) {
                    Log.d("SDKInterface", "manualLLHNetwork tcpPing type:" + type + " ret:" + ret);
                }
            });

            LLHNetworkDiagnosis.INSTANCE.http(httpStr, new LLHNetworkDiagnosisCallback() {
                @Override
                public void onComplete(String type, String ret) {
                    Log.d("SDKInterface", "manualLLHNetwork http type:" + type + " ret:" + ret);
                }
            });
            LLHNetworkDiagnosis.INSTANCE.tag(tagStr, new LLHNetworkDiagnosisCallback() {
                @Override
                public void onComplete(String type, String ret) {
                    Log.d("SDKInterface", "manualLLHNetwork tag type:" + type + " ret:" + ret);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when no user info is available, so a caller cannot tell "no user" from "not a
     * new registration".
     */
    @Override
    public boolean isNewReg(){
        UserInfo userInfo = LilithSDK.getInstance(LilithUILess.class).queryCurrentUserInfo();
        if(userInfo != null){
            return userInfo.isNewReg();
        }
        return false;
    }

    // 发送手机验证码
    @Override
    public void sendPhoneCode(String phoneNumber, int scene) {
        // scene indexes SendCodeScene.values() by ordinal, and any index outside the array,
        // negative or too large, falls back to LOGIN. Results go to native code as
        // "sendPhoneCode": an empty string on success, or the error code as decimal text on
        // failure.
        SendCodeScene sceneVal;
        try {
            sceneVal = SendCodeScene.values()[scene];
        } catch (ArrayIndexOutOfBoundsException e) {
            sceneVal = SendCodeScene.LOGIN;
        }

        AccountServiceFactory.getInstance().sendCode(phoneNumber,
                SendCodeType.PHONE,
                sceneVal,
                new SimpleResultCallback<SendCodeResult, SendCodeResult>() {
                    @Override
                    public void onSuccess(SendCodeResult sendCodeResult) {
                        IJavaInterface.nativeMsgCallback("sendPhoneCode","");
                    }

                    @Override
                    public void onError(int errCode, String msg, SendCodeResult sendCodeResult) {
                        IJavaInterface.nativeMsgCallback("sendPhoneCode", String.valueOf(errCode));
                    }
                });
    }
    // 发送邮箱验证码
    @Override
    public void sendEmailCode(String email, int scene) {
        // Uses the same scene handling as sendPhoneCode and reports under "sendEmailCode" with the
        // same empty-or-error-code payload.
        SendCodeScene sceneVal;
        try {
            sceneVal = SendCodeScene.values()[scene];
        } catch (ArrayIndexOutOfBoundsException e) {
            sceneVal = SendCodeScene.LOGIN;
        }

        AccountServiceFactory.getInstance().sendCode(email,
                SendCodeType.EMAIL,
                sceneVal,
                new SimpleResultCallback<SendCodeResult, SendCodeResult>() {
                    @Override
                    public void onSuccess(SendCodeResult sendCodeResult) {
                        IJavaInterface.nativeMsgCallback("sendEmailCode","");
                    }

                    @Override
                    public void onError(int errCode, String msg, SendCodeResult sendCodeResult) {
                        IJavaInterface.nativeMsgCallback("sendEmailCode", String.valueOf(errCode));
                    }
                });
    }
    // 获取可授权的应用
    public static String getAvailableLoginTypes() {
        // Returns a JSON object whose keys are the integer login type values as text, each mapped
        // to true. A type whose getLoginType() is 3 gives {"3":true}, and an empty list gives
        // "{}". Repeated types collapse into one key.
        List<LoginType> loginTypes = AccountServiceFactory.getInstance().getAvailableLoginTypes();
        JSONObject object = new JSONObject();
        for(LoginType loginType: loginTypes){
            try {
                object.put(String.valueOf(loginType.getLoginType()), true);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return object.toString();
    }
    // 快捷登录
    @Override
    public void authorizeThirdAbroad(String param){
        // param must carry loginTypeValue and authTypeValue as ints, which LoginType.parseValue
        // combines into a LoginType. On success, native code gets "authorizeThirdAbroad" with
        // player_id, pass and type. On failure it gets the same tag with only errCode, so the two
        // cases differ by their keys. Bad param JSON is printed and no message is sent.
        try {
            JSONObject jsonObject = new JSONObject(param);
            int loginType = jsonObject.getInt("loginTypeValue");
            int authType = jsonObject.getInt("authTypeValue");
            Activity activity = Platform.getInstance().getActivity();
            LoginType loginTypeVal = LoginType.parseValue(loginType, authType);
            AccountServiceFactory.getInstance().authorize(activity,
                    loginTypeVal,
                    new SimpleResultCallback<AuthorizationParams, Unit>() {
                        @Override
                        public void onSuccess(AuthorizationParams authorizationParams) {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("player_id", authorizationParams.getUid());
                                object.put("pass", authorizationParams.getToken());
                                object.put("type", authorizationParams.getLoginType());
                                IJavaInterface.nativeMsgCallback("authorizeThirdAbroad",
                                        object.toString());
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg, Unit unit) {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("errCode", errCode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            IJavaInterface.nativeMsgCallback("authorizeThirdAbroad",
                                    object.toString());
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // 登录或注册
    @Override
    public void loginOrRegister(String param){
        // Logs in or registers from a uid and token in param, with appUid read as a long. A
        // success with a null user sends nothing. Otherwise the returned user's uid and token go
        // back under "loginOrRegister". Errors send only errCode under the same tag.
        try {
            JSONObject jsonObject = new JSONObject(param);
            long appUid = jsonObject.getLong("appUid");
            String appToken = jsonObject.getString("appToken");
            Activity activity = Platform.getInstance().getActivity();
            AbroadAutoLoginParams params = new AbroadAutoLoginParams();
            params.setUser(new User(appUid, appToken, null));
            AccountServiceFactory.getInstance().loginOrRegister(activity,
                    params,
                    new SimpleResultCallback<User, ExtraInfo>() {
                        @Override
                        public void onSuccess(User user) {
                            if (user != null) {
                                JSONObject object = new JSONObject();
                                try {
                                    object.put("appUid", user.getAppUid());
                                    object.put("appToken", user.getAppToken());
                                    IJavaInterface.nativeMsgCallback("loginOrRegister",
                                            object.toString());
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMsg, ExtraInfo extraInfo) {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("errCode", errCode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            IJavaInterface.nativeMsgCallback("loginOrRegister",
                                    object.toString());
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 打开SDK内置网页
    @Override
    public String openSdkWebView(String url) {
        // Opens url in the SDK's full-screen browser with the activity from getActivity(). The
        // return value is always an empty string.
        Log.d("SDKInterface", "openSdkWebView url:" + url);
        Activity act = getActivity();
        LilithSDK.getInstance(LilithUILess.class).startFullScreenBrowserActivity(act, url, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return "";
    }

    // 绑定手机
    @Override
    public void bindPhone(String param) {
        // param holds phoneNumber and code. Success sends "{}" under "bindPhone". Failure sends
        // errCode and, when BindFailResult is present, its appUid, accountToken, lilithId and
        // lilithToken, with both ids written as strings.
        try {
            JSONObject jsonObject = new JSONObject(param);
            String phoneNumber = jsonObject.getString("phoneNumber");
            String code = jsonObject.getString("code");
            PhoneParams phoneParams = new PhoneParams(phoneNumber, code);
            Activity activity = Platform.getInstance().getActivity();
            AccountServiceFactory.getInstance().bind(activity,
                    phoneParams,
                    new SimpleResultCallback<Unit, BindFailResult>() {
                        @Override
                        public void onSuccess(Unit unit) {
                            IJavaInterface.nativeMsgCallback("bindPhone", (new JSONObject()).toString());
                        }

                        @Override
                        public void onError(int errCode, String errMsg, BindFailResult errorData) {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("errCode", errCode);
                                if (errorData != null) {
                                    object.put("appUid", String.valueOf(errorData.getAppUid()));
                                    object.put("accountToken", errorData.getAccountToken());
                                    object.put("lilithId", String.valueOf(errorData.getLilithId()));
                                    object.put("lilithToken", errorData.getLilithToken());

                                }
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            IJavaInterface.nativeMsgCallback("bindPhone", object.toString());
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // 绑定邮箱
    @Override
    public void bindEmail(String param) {
        // Reads email and code from param and answers with the same reply shapes as bindPhone,
        // under the tag "bindEmail".
        try {
            JSONObject jsonObject = new JSONObject(param);
            EmailLoginParams emailParams = new EmailLoginParams();
            emailParams.setAccount(jsonObject.getString("email"));
            emailParams.setCode(jsonObject.getString("code"));
            Activity activity = Platform.getInstance().getActivity();
            AccountServiceFactory.getInstance().bind(activity,
                    emailParams,
                    new SimpleResultCallback<Unit, BindFailResult>() {
                        @Override
                        public void onSuccess(Unit unit) {
                            IJavaInterface.nativeMsgCallback("bindEmail", (new JSONObject()).toString());
                        }

                        @Override
                        public void onError(int errCode, String errMsg, BindFailResult errorData) {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("errCode", errCode);
                                if (errorData != null) {
                                    object.put("appUid", String.valueOf(errorData.getAppUid()));
                                    object.put("accountToken", errorData.getAccountToken());
                                    object.put("lilithId", String.valueOf(errorData.getLilithId()));
                                    object.put("lilithToken", errorData.getLilithToken());

                                }
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            IJavaInterface.nativeMsgCallback("bindEmail", object.toString());
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 快捷授权绑定
    @Override
    public void bindAuthorization(String param) {
        // Works in two steps. It first authorizes with the login type built from loginTypeValue
        // and authTypeValue, then binds the resulting AuthorizationParams to the current account
        // as ThirdAbroadParams. The bind step reports under "bindAuthorization": "{}" on success,
        // or errCode plus the BindFailResult fields on failure.
        try {
            JSONObject jsonObject = new JSONObject(param);
            int loginType = jsonObject.getInt("loginTypeValue");
            int authType = jsonObject.getInt("authTypeValue");
            Activity activity = Platform.getInstance().getActivity();
            LoginType loginTypeVal = LoginType.parseValue(loginType, authType);
            AccountServiceFactory.getInstance().authorize(activity,
                    loginTypeVal,
                    new SimpleResultCallback<AuthorizationParams, Unit>() {
                        @Override
                        public void onSuccess(AuthorizationParams authorizationParams) {
                            // loginTypeVal and activity are captured from the outer call, so the
                            // bind uses the same login type that was just authorized.
                            ThirdAbroadParams thirdAbroadParams = new ThirdAbroadParams(loginTypeVal, authorizationParams);
                            AccountServiceFactory.getInstance().bind(activity,
                                    thirdAbroadParams,
                                    new SimpleResultCallback<Unit, BindFailResult>() {
                                        @Override
                                        public void onSuccess(Unit unit) {
                                            IJavaInterface.nativeMsgCallback("bindAuthorization", (new JSONObject()).toString());
                                        }

                                        @Override
                                        public void onError(int errCode, String errMsg, BindFailResult errorData) {
                                            JSONObject object = new JSONObject();
                                            try {
                                                object.put("errCode", errCode);
                                                if (errorData != null) {
                                                    object.put("appUid", String.valueOf(errorData.getAppUid()));
                                                    object.put("accountToken", errorData.getAccountToken());
                                                    object.put("lilithId", String.valueOf(errorData.getLilithId()));
                                                    object.put("lilithToken", errorData.getLilithToken());

                                                }
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                            IJavaInterface.nativeMsgCallback("bindAuthorization", object.toString());
                                        }
                                    });
                        }

                        @Override
                        public void onError(int errCode, String errMsg, Unit unit) {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("errCode", errCode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            IJavaInterface.nativeMsgCallback("bindAuthorization",
                                    object.toString());
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the SDK's switch-account screen on the caller's activity.
     */
    @Override
    public void showSwitchAccount(Activity act){
        LilithSDK.getInstance(LilithUILess.class).showSwitchAccount(act);
    }

    /**
     * Passes filePath and uid unchanged to FauFileUtil.fauUploadFile.
     */
    @Override
    public void fauUploadFile(String filePath, long uid){
        FauFileUtil.fauUploadFile(filePath, uid);
    }
    /**
     * Every reply carries taskIdString so native code can match it to its request. A missing,
     * finishing or destroyed activity answers "failure" at once without showing anything.
     * Otherwise success sends "success" with the SDK's result string, and a failure sends
     * "handled" with an empty result; the failure code is not passed on.
     */
    @Override
    public void showHeimdallrCaptcha(String providerId, String taskIdString) {
        Activity act = Platform.getInstance().getActivity();
        if(act == null || act.isFinishing() || act.isDestroyed()){
            IJavaInterface.nativeMsgCallback("heimdallrCaptcha", taskIdString, "failure", "");
            return;
        }
        LilithSDK.getInstance().showCaptcha(act, providerId, new HeimdallrCaptchaManager.HeimCaptchaCallback() {
            @Override
            public void onSuccess(String result) {
                IJavaInterface.nativeMsgCallback("heimdallrCaptcha", taskIdString, "success", result);
            }

            @Override
            public void onFail(int code) {
                IJavaInterface.nativeMsgCallback("heimdallrCaptcha", taskIdString, "handled", "");
            }
        });
    }

    /** Answers the store account's country, "" when the store cannot tell. */
    @Override
    public void getStoreCountryCode() {
        LilithSDK.getInstance(LilithUILess.class).getStoreCountryCode(new SDKRemoteCallback() {
            @Override
            public void onCallback(boolean success, int code, Bundle data) {
                IJavaInterface.nativeMsgCallback("getStoreCountryCode", success ? data.getString("country_code", "") : "");
            }
        });
    }

    /**
     * Does nothing in this class, like showConversation and showFaq below. Customer service here
     * goes through setUpCustomerService and showCustomerServicePage.
     */
    @Override
    public void setConversationExtraInfo(Bundle bundle) {}

    @Override
    public void showConversation(Activity activity, Bundle bundle) {}

    @Override
    public void showFaq(Activity activity, Bundle bundle) {}
}
