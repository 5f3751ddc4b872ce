/*
 * The SDK's facade. getInstance(Class) builds one instance per variant (LilithUILess for games
 * that bring their own screens); getInstance() returns the initialised one. Each call hands on to
 * the part that does the work: configuration and start-up (SDKConfig, InitManager), account
 * screens and service, payment, reports, web pages, customer service and the captcha. Results
 * reach the registered SDKObservers, which every instance shares.
 */
package com.galnotra.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.facebook.FacebookSdk;
import com.galnotra.sdk.account.base.manager.UserManager;
import com.galnotra.sdk.account.notification.AccountNotification;
import com.galnotra.sdk.account.ui.AccountNavigator;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.manager.HeimdallrCaptchaManager;
import com.galnotra.sdk.base.model.LLHConfiguration;
import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserDetail;
import com.galnotra.sdk.base.model.UserInfo;
import com.galnotra.sdk.base.pupauth.PupAuthManager;
import com.galnotra.sdk.base.spi.ServiceManager;
import com.galnotra.sdk.base.strategy.InitManager;
import com.galnotra.sdk.base.strategy.login.twitter.TwitterShareHelper;
import com.galnotra.sdk.base.strategy.pay.google.GooglePayManager;
import com.galnotra.sdk.base.web.BrowserStarter;
import com.galnotra.sdk.bloc.AgreementBLoC;
import com.galnotra.sdk.bloc.ParkWayConfigBLoC;
import com.galnotra.sdk.common.callback.ParkInitCallback;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.httpkit.HostOverride;
import com.galnotra.sdk.lifecycle.SDKLifecycle;
import com.galnotra.sdk.parkway.ParkwayIPAManager;
import com.galnotra.sdk.payment.LLHProductPayParams;
import com.galnotra.sdk.payment.iap.IapProductType;
import com.galnotra.sdk.report.LLHReport;
import com.galnotra.sdk.report.dap.DAPEvent;

import java.util.HashMap;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.JobKt;
import okhttp3.HttpUrl;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class LilithSDK {
    private static final String TAG = "LilithSDK";
    private static final Map<Class<?>, LilithSDK> instances = new HashMap<>();
    private static final List<SDKObserver> observers = new CopyOnWriteArrayList<>();
    private static volatile LilithSDK initialized;
    private static volatile int orientation = -1;
    private final CoroutineScope scope = CoroutineScopeKt.MainScope();
    private volatile AgreementBLoC agreement;
    private volatile ParkInitCallback initCallback;
    private volatile boolean agreedWhileStarting;

    protected LilithSDK() {
    }

    public static LilithSDK getInstance() {
        LilithSDK sdk = initialized;
        return sdk != null ? sdk : getInstance(LilithSDK.class);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends LilithSDK> T getInstance(Class<T> cls) {
        LilithSDK sdk = instances.get(cls);
        if (sdk == null) {
            try {
                java.lang.reflect.Constructor<T> ctor = cls.getDeclaredConstructor();
                ctor.setAccessible(true);
                sdk = ctor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no SDK variant " + cls.getName(), e);
            }
            instances.put(cls, sdk);
        }
        return (T) sdk;
    }

    /** The screen orientation the game set for the SDK's own pages (-1: not set). */
    public static int getOrientation() {
        return orientation;
    }

    /** True for the variant whose flows the game drives without the SDK's own screens. */
    protected boolean isWithoutUI() {
        return false;
    }

    public void init(Application application) {
        SDKConfig.INSTANCE.init(application, isWithoutUI());
        SDKRuntime.getInstance().init(application);
        HttpUrl server = HostOverride.server();
        if (server != null) {
            // with the server setting, Facebook's own requests stay on this machine too
            FacebookSdk.setFacebookDomain(server.host());
        }
        FacebookSdk.sdkInitialize(application);
        initialized = this;
    }

    /** The app terminates: the SDK forgets its start-up, observers and player, and the next init starts it over. */
    public void unInit() {
        ParkwayIPAManager.cancelPendingDiagnosis();
        AccountNotification.abortLogin();
        JobKt.cancelChildren(scope.getCoroutineContext(), null);
        agreement = null;
        initCallback = null;
        agreedWhileStarting = false;
        observers.clear();
        SDKRuntime.getInstance().unInit();
        initialized = null;
    }

    public void setLocale(Locale locale) {
        SDKConfig.INSTANCE.setLocale(locale);
    }

    public void setOrientation(int screenOrientation) {
        orientation = screenOrientation;
    }

    /**
     * Loads the parkway configuration and runs the agreement step; the callback then gets exactly
     * one of initSuccess / initFail (on the main thread).
     */
    public void initSDKConfig(Activity activity, LLHConfiguration configuration, ParkInitCallback callback) {
        InitManager.INSTANCE.applyParkConfigRegionOverride(configuration);
        SDKConfig.INSTANCE.initConfiguration(configuration);
        ParkInitCallback wrapped = new ParkInitCallback() {
            @Override
            public void initSuccess() {
                callback.initSuccess();
                if (agreedWhileStarting) {
                    agreedWhileStarting = false;
                    notifyObservers(o -> o.userDoInProtocolView(true));
                }
                PupAuthManager.INSTANCE.check();
            }

            @Override
            public void initFail(String errorCode) {
                callback.initFail(errorCode);
            }

            @Override
            public void onInitialized(int code, String msg) {
                callback.onInitialized(code, msg);
            }
        };
        initCallback = wrapped;
        SDKLifecycle lifecycle = SDKRuntime.getInstance().getLifecycle();
        agreement = new AgreementBLoC(lifecycle);
        if (agreedWhileStarting) {
            agreement.agreeBeforeAsked();
        }
        InitManager.INSTANCE.initParkWayConfigInfo(activity, scope, new ParkWayConfigBLoC(lifecycle, configuration),
                agreement, () -> initCallback);
    }

    public void addSDKObserver(SDKObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeSDKObserver(SDKObserver observer) {
        observers.remove(observer);
    }

    /** Hands one result to every registered observer (on the caller's thread). */
    public void notifyObservers(Consumer<SDKObserver> event) {
        for (SDKObserver observer : observers) {
            try {
                event.accept(observer);
            } catch (RuntimeException e) {
                Log.e(TAG, "observer failed", e);
            }
        }
    }

    public void notifyAppTokenRefreshed(String from, long appUid, String appToken, int channelIdx) {
        notifyObservers(o -> o.onAppTokenRefreshed(from, appUid, appToken, channelIdx));
    }

    // ---- account
    public void startLogin(Activity activity) {
        AccountNavigator.INSTANCE.showAutoLogin(activity);
    }

    /**
     * Shows the terms for the player to accept; an accepted agreement is recorded and completes
     * start-up. The choice reaches the observers' userDoInProtocolView.
     */
    public void startProtocolViewV2Confirm(Activity activity) {
        ProtocolConfirmDialog.show(activity, agreed -> {
            AgreementBLoC bloc = agreement;
            if (agreed && bloc != null && bloc.isWaiting()) {
                // told once start-up has succeeded: the game registers its observers then
                agreedWhileStarting = true;
                InitManager.INSTANCE.initAfterAgreementAgreed(scope, bloc, () -> initCallback);
            } else if (agreed && bloc != null && SDKRuntime.getInstance().getLifecycle().getLifecycleState()
                    .compareTo(SDKLifecycle.State.AgreementConfirmed) < 0) {
                // accepted before start-up asks for it (configuration still loading or failed)
                agreedWhileStarting = true;
                bloc.agreeBeforeAsked();
            } else {
                notifyObservers(o -> o.userDoInProtocolView(agreed));
            }
        });
    }

    /** A guest links a credential first; any other player switches account. */
    public void switchOrLinkAccount(Activity activity) {
        User user = queryCurrentUser();
        if (user != null && user.isGuest()) {
            AccountNavigator.INSTANCE.showBind(activity, false);
        } else {
            showSwitchAccount(activity);
        }
    }

    public void showSwitchAccount(Activity activity) {
        AccountNavigator.INSTANCE.showSwitchAccount(activity, new AccountNavigator.SwitchAccountOptions());
    }

    public void startBindEmailUseSDK(Activity activity) {
        AccountNavigator.INSTANCE.showBindEmail(activity);
    }

    public User queryCurrentUser() {
        return UserManager.getInstance().getCurrentUser();
    }

    public UserInfo queryCurrentUserInfo() {
        User user = queryCurrentUser();
        return user == null ? null : user.userInfo;
    }

    /** The player's Lilith (pass) id, "" when the account has none. */
    public String queryLilithId() {
        UserDetail detail = UserManager.getInstance().getCurrentUserDetail();
        return detail == null || detail.getPlatformID() == 0 ? "" : String.valueOf(detail.getPlatformID());
    }

    public String getAppId() {
        return SDKConfig.INSTANCE.getConfigParams().getAppId();
    }

    public ExportApplicationInfo getExportApplicationInfo() {
        return new ExportApplicationInfo(SDKConfig.INSTANCE.getParkConfigString("park_server_region"));
    }

    // ---- payment
    /** Buys through the store; the outcome reaches the observers' onPayFinish. */
    public void startPay(Activity activity, LLHProductPayParams params) {
        GooglePayManager.getInstance().startPay(activity, params, (success, code, data) ->
                notifyObservers(o -> o.onPayFinish(success, code, params.getOrderId(), PayType.TYPE_NONE)));
    }

    /** Prices of one-time products; the callback's bundle holds "google_orders". */
    public void querySkuItemDetails(String[] productIds, SDKRemoteCallback callback) {
        GooglePayManager.getInstance().querySkuItemDetails(productIds, IapProductType.INAPP, callback);
    }

    public void querySkuItemDetailsSub(String[] productIds, SDKRemoteCallback callback) {
        GooglePayManager.getInstance().querySkuItemDetails(productIds, IapProductType.SUBS, callback);
    }

    /** The store account's country; the callback's bundle holds "country_code". */
    public void getStoreCountryCode(SDKRemoteCallback callback) {
        GooglePayManager.getInstance().getStoreCountryCode(callback);
    }

    // ---- reports and activity events
    public void reportRoleInfo(Activity activity, int eventId, RoleInfo roleInfo) {
        LLHReport.INSTANCE.reportRoleInfo(eventId, roleInfo);
    }

    public void reportJsonToLilithImmediate(String key, String json) {
        LLHReport.INSTANCE.reportJsonImmediate(key, json);
    }

    public void reportOnCreate(Activity activity) {
        reportActivity("activity_create", activity, null, null);
    }

    public void reportResume(Activity activity) {
        reportActivity("activity_resume", activity, null, null);
    }

    public void reportPause(Activity activity) {
        reportActivity("activity_pause", activity, null, null);
    }

    public void reportStart(Activity activity) {
        reportActivity("activity_start", activity, null, null);
    }

    public void reportStop(Activity activity) {
        reportActivity("activity_stop", activity, null, null);
    }

    public void reportOnNewIntent(Activity activity, Intent intent) {
        reportActivity("activity_new_intent", activity, "data", intent == null ? null : intent.getDataString());
    }

    public void reportKeyUpEvent(Activity activity, int keyCode, KeyEvent event) {
        reportActivity("activity_key_up", activity, "key_code", String.valueOf(keyCode));
    }

    /** Hands the result to the SDK's observers of that activity (e.g. a third-party login). */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        SDKRuntime.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    private void reportActivity(String name, Activity activity, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("activity", activity == null ? "" : activity.getClass().getName());
        if (key != null && value != null) {
            params.put(key, value);
        }
        DAPEvent event = new DAPEvent(name);
        event.setParams(params);
        LLHReport.INSTANCE.sendDAPEvent(event);
    }

    // ---- web, share, customer service, captcha
    public void startFullScreenBrowserActivity(Activity activity, String url, int screenOrientation) {
        BrowserStarter.startFullScreenBrowserActivity(activity, url, "", screenOrientation);
    }

    /** The callback gets (true, 0) when the share screen opened, else (false, -1). */
    public void twitterShareText(Activity activity, String text, SDKRemoteCallback callback) {
        boolean opened = TwitterShareHelper.getInstance().shareTextOnTwitter(activity, text);
        callback.onCallback(opened, opened ? 0 : -1, null);
    }

    public void twitterSharePhoto(Activity activity, String text, String filePath, SDKRemoteCallback callback) {
        boolean opened = TwitterShareHelper.getInstance().sharePhotoOnTwitter(activity, text, filePath);
        callback.onCallback(opened, opened ? 0 : -1, null);
    }

    /** The customer-service module registered with the SDK, null when none is. */
    private static CustomerServiceProxy customerService() {
        CustomerServiceProxy service = ServiceManager.getInstance().get(CustomerServiceProxy.class);
        if (service == null) {
            Log.w(TAG, "no customer service module");
        }
        return service;
    }

    public void setCustomerServiceDebug(boolean isDebug) {
        CustomerServiceProxy service = customerService();
        if (service != null) {
            service.setCustomerServiceDebug(isDebug);
        }
    }

    public void setUpCustomerService(String appId, String region, CustomerServiceInterface.CustomerServiceListener listener) {
        CustomerServiceProxy service = customerService();
        if (service != null) {
            service.setUpCustomerService(appId, region, listener);
        }
    }

    public void showCustomerServicePage(String exInfo) {
        CustomerServiceProxy service = customerService();
        if (service != null) {
            service.showCustomerServicePage(exInfo);
        }
    }

    public void showCaptcha(Activity activity, String providerId, HeimdallrCaptchaManager.HeimCaptchaCallback callback) {
        HeimdallrCaptchaManager.showCaptcha(activity, providerId, callback);
    }
}
