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
import com.galnotra.sdk.base.config.SDKConfig;
import com.galnotra.sdk.base.manager.HeimdallrCaptchaManager;
import com.galnotra.sdk.base.model.LLHConfiguration;
import com.galnotra.sdk.base.model.RoleInfo;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserInfo;
import com.galnotra.sdk.base.pupauth.PupAuthManager;
import com.galnotra.sdk.base.strategy.InitManager;
import com.galnotra.sdk.base.web.BrowserStarter;
import com.galnotra.sdk.common.callback.ParkInitCallback;
import com.galnotra.sdk.httpkit.HostOverride;
import com.galnotra.sdk.payment.LLHProductPayParams;
import com.galnotra.sdk.report.LLHReport;

import java.util.HashMap;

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
        HttpUrl server = HostOverride.server();
        if (server != null) {
            // with the server setting, Facebook's own requests stay on this machine too
            FacebookSdk.setFacebookDomain(server.host());
        }
        FacebookSdk.sdkInitialize(application);
        initialized = this;
    }

    public void unInit() {
        observers.clear();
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
    }

    public void startProtocolViewV2Confirm(Activity activity) {
    }

    public void switchOrLinkAccount(Activity activity) {
    }

    public void showSwitchAccount(Activity activity) {
    }

    public void startBindEmailUseSDK(Activity activity) {
    }

    public User queryCurrentUser() {
        return null;
    }

    public UserInfo queryCurrentUserInfo() {
        User user = queryCurrentUser();
        return user == null ? null : user.userInfo;
    }

    /** The player's Lilith (pass) id, "" when the account has none. */
    public String queryLilithId() {
        return "";
    }

    public String getAppId() {
        return SDKConfig.INSTANCE.getConfigParams().getAppId();
    }

    public ExportApplicationInfo getExportApplicationInfo() {
        return new ExportApplicationInfo(SDKConfig.INSTANCE.getPublisher().name());
    }

    // ---- payment
    public void startPay(Activity activity, LLHProductPayParams params) {
    }

    public void querySkuItemDetails(String[] productIds, SDKRemoteCallback callback) {
    }

    public void querySkuItemDetailsSub(String[] productIds, SDKRemoteCallback callback) {
    }

    // ---- reports and activity events
    public void reportRoleInfo(Activity activity, int eventId, RoleInfo roleInfo) {
        LLHReport.INSTANCE.reportRoleInfo(eventId, roleInfo);
    }

    public void reportJsonToLilithImmediate(String key, String json) {
        LLHReport.INSTANCE.reportJsonImmediate(key, json);
    }

    public void reportOnCreate(Activity activity) {
    }

    public void reportResume(Activity activity) {
    }

    public void reportPause(Activity activity) {
    }

    public void reportStart(Activity activity) {
    }

    public void reportStop(Activity activity) {
    }

    public void reportOnNewIntent(Activity activity, Intent intent) {
    }

    public void reportKeyUpEvent(Activity activity, int keyCode, KeyEvent event) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    // ---- web, share, customer service, captcha
    public void startFullScreenBrowserActivity(Activity activity, String url, int screenOrientation) {
        BrowserStarter.startFullScreenBrowserActivity(activity, url, "", screenOrientation);
    }

    public void twitterShareText(Activity activity, String text, SDKRemoteCallback callback) {
    }

    public void twitterSharePhoto(Activity activity, String text, String filePath, SDKRemoteCallback callback) {
    }

    public void setCustomerServiceDebug(boolean isDebug) {
    }

    public void setUpCustomerService(String appId, String region, CustomerServiceInterface.CustomerServiceListener listener) {
    }

    public void showCustomerServicePage(String exInfo) {
    }

    public void showCaptcha(Activity activity, String providerId, HeimdallrCaptchaManager.HeimCaptchaCallback callback) {
    }
}
