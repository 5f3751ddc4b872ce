/*
 * Forwards every platform call from the game to SDKHelper, adding little logic of its own. The
 * lifecycle hooks (create, start, resume, pause, stop, destroy, new intent, key and activity
 * results) call the IPlatform implementation first and the SDK second, so the base class always
 * sees an event before the SDK does. Calls that need an activity pass the inherited mActivity,
 * which this class never assigns, so the SDK gets whatever activity the base class holds at that
 * moment. Return values come straight from SDKHelper and are neither cached nor changed.
 */
package sh.galvadex.hgame.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import org.json.JSONObject;

import sdk.SDKHelper;

import sh.galvadex.hgame.IPlatform;
import sh.galvadex.hgame.PermissionUtil;
import sh.galvadex.hgame.tools.HgameInterface;

/**
 * 把所有和平台交互的接口写到这里，转发给 SDKHelper
 */
public class Platform extends IPlatform {
    /**
     * Runs the base initialisation before the SDK's. HDeviceUtils.getChannelID later reaches the
     * application through Platform.getInstance().getApplication().
     */
    @Override
    public void initApp(Application app) {
        super.initApp(app);
        SDKHelper.initApp(app);
    }

    /**
     * The SDK receives the inherited mActivity as it stands when login is called.
     */
    @Override
    public void login() {
        SDKHelper.login(mActivity);
    }

    @Override
    public void showPrivacy(Bundle info, Activity activity, HgameInterface hgameInterface) {
        SDKHelper.showPrivacy(info, activity, hgameInterface);
    }

    @Override
    public void showBigVIP(String successExtra) {
        SDKHelper.showBigVIP(successExtra);
    }

    @Override
    public void getLilithVipInfo() {
        SDKHelper.getLilithVipInfo();
    }

    /**
     * The base class gets the same JSON string before the SDK does. The two network-diagnosis
     * methods below follow the same order.
     */
    @Override
    public void updateLLHNetExtensions(String jsonstr) {
        super.updateLLHNetExtensions(jsonstr);
        SDKHelper.updateLLHNetExtensions(jsonstr);
    }

    @Override
    public void manualLLHNetwork(JSONObject jsonobj) {
        super.manualLLHNetwork(jsonobj);
        SDKHelper.manualLLHNetwork(jsonobj);
    }

    @Override
    public void initLLHNetworkDiagnosis(JSONObject jsonobj) {
        super.initLLHNetworkDiagnosis(jsonobj);
        SDKHelper.initLLHNetworkDiagnosis(jsonobj);
    }

    /**
     * This method and the two SDK init methods below skip the base class and go only to SDKHelper.
     */
    @Override
    public void initSDKConfig(Bundle savedInstanceState, HgameInterface hgameInterface) {
        SDKHelper.initSDKConfig(savedInstanceState, hgameInterface);
    }

    @Override
    public void lilithSDKInit() {
        SDKHelper.lilithSDKInit();
    }

    @Override
    public void taptapSDkInit() {
        SDKHelper.taptapSDkInit();
    }

    /**
     * productId, extra and params are passed on unchanged, with mActivity placed first.
     */
    @Override
    public void pay(String productId, String extra, JSONObject params) {
        SDKHelper.pay(mActivity, productId, extra, params);
    }

    @Override
    public void thirdPartyPay(JSONObject ext) {
        SDKHelper.thirdPartyPay(mActivity, ext);
    }

    @Override
    public void privacyAgreeCallback() {
        SDKHelper.privacyAgreeCallback();
    }

    @Override
    public void callThirdPartyCharge() {
        SDKHelper.callThirdPartyCharge(mActivity);
    }

    @Override
    public void showFaq(Bundle bundle) {
        SDKHelper.showFaq(mActivity, bundle);
    }

    @Override
    public void showConversation(Bundle bundle) {
        SDKHelper.showConversation(mActivity, bundle);
    }

    @Override
    public void showTerms() {
        SDKHelper.showTerms(mActivity);
    }

    @Override
    public void switchOrLink() {
        SDKHelper.switchOrLink(mActivity);
    }

    @Override
    public void getDeviceInfo() { SDKHelper.getDeviceInfo(); }

    /**
     * Arguments keep their order, including the double and the varargs array. The array is empty,
     * not null, when a caller gives no extra strings.
     */
    @Override
    public void reportRevenue(String eventId, String info, String currency, double revenue, String... strings) {
        SDKHelper.reportRevenue(eventId, info, currency, revenue, strings);
    }

    @Override
    public void report(String reportInfo, String infoFlag, String... strings) {
        SDKHelper.report(reportInfo, infoFlag, strings);
    }

    @Override
    public void reportToLilithImmediate(String eventId, String customParams) {
        // Only eventId is written to the "hgame" log tag, and customParams is not logged.
        Log.d("hgame", "reportToLilithImmediate:" + eventId);
        SDKHelper.reportToLilithImmediate(eventId, customParams);
    }

    @Override
    public void setConversationExtraInfo(Bundle bundle) {
        SDKHelper.setConversationExtraInfo(bundle);
    }

    @Override
    public void querySku(String[] product) {
        SDKHelper.querySku(product);
    }

    @Override
    public void onConsumeGoods(String[] list, String[] tokenList) {
        SDKHelper.onConsumeGoods(list, tokenList);
    }

    @Override
    public void queryChannelCash() {
        SDKHelper.queryChannelCash();
    }

    @Override
    public void shareToFriend(Bundle bundle) {
        SDKHelper.shareToFriend(bundle);
    }

    @Override
    public void shareToWechat(Bundle bundle) {
        SDKHelper.shareToWechat(bundle);
    }

    @Override
    public void shareToQQ(Bundle bundle) {
        SDKHelper.shareToQQ(bundle);
    }

    @Override
    public void shareToWeibo(Bundle bundle) {
        // Writes a fixed debug line on every Weibo share before forwarding.
        Log.d("hgame", "devuser 222");
        SDKHelper.shareToWeibo(bundle);
    }

    @Override
    public void genShareQRCode(Bundle bundle) {
        SDKHelper.genShareQRCode(bundle);
    }

    @Override
    public void setLilithSDKInfo(Bundle bundle) { SDKHelper.setLilithSDKInfo(bundle); }

    @Override
    public boolean getSdkDebugSwitch() {
        return SDKHelper.getSdkDebugSwitch();
    }

    @Override
    public void bindLoginType(String params) {
        SDKHelper.bindLoginType(params);
    }

    @Override
    public void onFrontCreate() {
        super.onFrontCreate();
        SDKHelper.onFrontCreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKHelper.onCreate(savedInstanceState);
    }

    @Override
    public void reportOnCreate() {
        super.reportOnCreate();
        SDKHelper.reportOnCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SDKHelper.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        SDKHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        SDKHelper.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKHelper.onNewIntent(intent);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        SDKHelper.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
        SDKHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        SDKHelper.onStop();
    }

    @Override
    public void onKeyUp(int keyCode, KeyEvent event) {
        super.onKeyUp(keyCode, event);
        SDKHelper.onKeyUp(keyCode, event);
    }

    /**
     * The result goes to three receivers in a fixed order: the base class, then PermissionUtil's
     * handlers, then the SDK.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onApplicationTerminate() {
        SDKHelper.onApplicationTerminate();
    }

    @Override
    public void startIdCertification() {
        SDKHelper.startIdCertification();
    }

    @Override
    public void reportMsgToAliCloud(String content) {
        SDKHelper.reportMsgToAliCloud(content);
    }

    @Override
    public int getDeviceScore() {
        return SDKHelper.getDeviceScore();
    }

    @Override
    public void setCustomerServiceDebug(boolean enable) {
        SDKHelper.setCustomerServiceDebug(enable);
    }

    /**
     * The app id and region strings go to the SDK as they are, with no checks.
     */
    @Override
    public void setUpCustomerService(String appId, String region) {
        SDKHelper.setUpCustomerService(appId, region);
    }

    @Override
    public void showCustomerServicePage(String json) {
        SDKHelper.showCustomerServicePage(json);
    }

    @Override
    public String getAppId() {
        return SDKHelper.getAppId();
    }

    @Override
    public String getLogicalPackageName() {
        return SDKHelper.getLogicalPackageName();
    }

    @Override
    public void setLocale(String language) {
        SDKHelper.setLocale(language);
    }

    @Override
    public void registerPupAuthEvent() {
        SDKHelper.registerPupAuthEvent();
    }

    /**
     * Maps the login-finished event onto the SDK's post-login handling of the events set up by
     * registerPupAuthEvent.
     */
    @Override
    public void onLoginFinsh() {
        SDKHelper.dealPupAuthEventOnLoginSussess();
    }

    @Override
    public boolean isNewReg() {
        return SDKHelper.isNewSeg();
    }

    @Override
    public void sendPhoneCode(String phone, int retryTime) {
        SDKHelper.sendPhoneCode(phone, retryTime);
    }

    @Override
    public void sendEmailCode(String email, int retryTime) {
        SDKHelper.sendEmailCode(email, retryTime);
    }

    @Override
    public void authorizeThirdAbroad(String json) {
        SDKHelper.authorizeThirdAbroad(json);
    }

    @Override
    public void loginOrRegister(String json) {
        SDKHelper.loginOrRegister(json);
    }

    /**
     * Returns the SDK's string for the URL unchanged.
     */
    @Override
    public String openSdkWebView(String url) {
        return SDKHelper.openSdkWebView(url);
    }

    @Override
    public void bindPhone(String json) {
        SDKHelper.bindPhone(json);
    }

    @Override
    public void bindEmail(String json) {
        SDKHelper.bindEmail(json);
    }

    @Override
    public void bindAuthorization(String json) {
        SDKHelper.bindAuthorization(json);
    }

    /**
     * Like logout below, uses the inherited mActivity held at call time.
     */
    @Override
    public void showSwitchAccount() {
        SDKHelper.showSwitchAccount(mActivity);
    }

    @Override
    public void logout() {
        SDKHelper.logout(mActivity);
    }
}
