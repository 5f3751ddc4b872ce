/*
 * A static facade: nearly every method fetches the SDKInterface singleton through getInstance()
 * and passes its arguments on unchanged, returning the result where there is one, so callers never
 * hold an SDKInterface reference themselves. Only a few methods add logic of their own. The
 * extra-data Bundle is stored here, onConsumeGoods drops null arrays, the permission and
 * activity-result hooks fan out to both SDKInterface and PhotoFileUtil, and the photo methods go
 * straight to PhotoFileUtil. The lifecycle methods only pass each event on, so the host must call
 * each one from the matching Activity callback for SDKInterface to see it.
 */
package sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import org.json.JSONObject;

import sh.galvadex.hgame.tools.HgameInterface;
import sh.galvadex.hgame.tools.PhotoFileUtil;

public class SDKHelper {
    private static String TAG = "SDKHelper";

    public static boolean isReceviePupAuthEvent = false;

    /**
     * Takes the Application rather than an Activity. Like every forwarder in this class, it calls
     * getInstance() on each call instead of caching the singleton.
     */
    public static void initApp(Application application){
        SDKInterface.getInstance().initApp(application);
    }

    /**
     * Kept in this class instead of being forwarded: one static Bundle shared by the whole
     * process, null until setExtraData runs, and replaced (not merged) by each later call.
     */
    static protected Bundle mExtraData;

    public static void registerPupAuthEvent(){
        SDKInterface.getInstance().registerPupAuthEvent();
    }
    public static void dealPupAuthEventOnLoginSussess(){
        SDKInterface.getInstance().dealPupAuthEventOnLoginSussess();
    }
    /**
     * The HgameInterface object is passed through as-is; this class keeps no reference to it.
     */
    public static void showPrivacy(Bundle bundle, Activity activity, HgameInterface hgameInterface) {
        SDKInterface.getInstance().showPrivacy(bundle, activity, hgameInterface);
    }

    public static void initSDKConfig(Bundle bundle, HgameInterface hgameInterface){
        SDKInterface.getInstance().initSDKConfig(bundle, hgameInterface);
    }
    public static void lilithSDKInit(){
        SDKInterface.getInstance().lilithSDKInit();
    }

    public static void taptapSDkInit(){
        SDKInterface.getInstance().taptapSDkInit();
    }

    public static void login(Activity activity){
        SDKInterface.getInstance().login(activity);
    }

    public static void privacyAgreeCallback(){
        SDKInterface.getInstance().privacyAgreeCallback();
    }


    /**
     * Nothing is checked here, so a null sku, payType or userInfo reaches SDKInterface.pay as
     * null.
     */
    public static void pay(final Activity activity, final String sku, final String payType, final JSONObject userInfo){
        SDKInterface.getInstance().pay(activity, sku, payType, userInfo);
    }

    public static void thirdPartyPay(final Activity activity, JSONObject userData){
        SDKInterface.getInstance().thirdPartyPay(activity, userData);
    }

    public static void callThirdPartyCharge(Activity activity){
        SDKInterface.getInstance().callThirdPartyCharge(activity);
    }

    public static void getDeviceInfo(){
        SDKInterface.getInstance().getDeviceInfo();
    }

    public static void showFaq(Activity activity, Bundle extraInfo){
        SDKInterface.getInstance().showFaq(activity, extraInfo);
    }

    public static void showConversation(Activity activity, Bundle extraInfo){
        SDKInterface.getInstance().showConversation(activity, extraInfo);
    }

    public static void showTerms(Activity activity){
        SDKInterface.getInstance().showTerms(activity);
    }

    public static void switchOrLink(Activity activity){
        SDKInterface.getInstance().switchOrLink(activity);
    }

    public static void onApplicationTerminate(){
        SDKInterface.getInstance().onApplicationTerminate();
    }

    public static void attachBaseContext(Context context){
        SDKInterface.getInstance().attachBaseContext(context);
    }

    /**
     * extendParamsPair is forwarded as the varargs array itself. Called with no extra arguments,
     * it is an empty array, not null. Nothing here checks that it holds an even number of entries.
     */
    public static void reportRevenue(String eventName, String eventToken, String currency,  double revenue, String... extendParamsPair){
        SDKInterface.getInstance().reportRevenue(eventName, currency, eventToken, revenue, extendParamsPair);
    }

    /**
     * Same varargs rule as reportRevenue: pairKeyValue arrives as a possibly empty array and is
     * not validated here.
     */
    public static void report(String eventName, String eventToken, String... pairKeyValue){
        SDKInterface.getInstance().report(eventName, eventToken, pairKeyValue);
    }

    public static void reportToLilithImmediate(String eventName, String extendInfo){
        SDKInterface.getInstance().reportToLilithImmediate(eventName, extendInfo);
    }

    public static void setConversationExtraInfo(Bundle extraInfo){
        SDKInterface.getInstance().setConversationExtraInfo(extraInfo);
    }

    public static void onFrontCreate(){
        SDKInterface.getInstance().onFrontCreate();
    }

    /**
     * Forwards the saved-state Bundle, which is null on a fresh start, as usual for
     * Activity.onCreate.
     */
    public static void onCreate(Bundle savedInstanceState){
        SDKInterface.getInstance().onCreate(savedInstanceState);
    }

    public static void onDestroy(){
        SDKInterface.getInstance().onDestroy();
    }

    public static void onResume(){
        SDKInterface.getInstance().onResume();
    }
  
    public static void onPause(){
        SDKInterface.getInstance().onPause();
    }

    public static void onNewIntent(Intent intent){
        SDKInterface.getInstance().onNewIntent(intent);
    }

    public static void onRestart(){
        SDKInterface.getInstance().onRestart();
    }

    public static void onStart(){
        SDKInterface.getInstance().onStart();
    }

    public static void onStop(){
        SDKInterface.getInstance().onStop();
    }

    /**
     * Returns nothing, so the host Activity cannot learn from this call whether the key was
     * handled and must decide its own onKeyUp result.
     */
    public static void onKeyUp(int keyCode, KeyEvent event){
        SDKInterface.getInstance().onKeyUp(keyCode, event);
    }

    /**
     * Every permission result reaches both receivers, SDKInterface first and PhotoFileUtil second,
     * so each must pick out its own requestCode values. The target method here is named
     * onRequestPermissionResult, without the s.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SDKInterface.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);

        PhotoFileUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Same fan-out as the permission hook: SDKInterface sees every activity result before
     * PhotoFileUtil, including results for requests the other one started.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKInterface.getInstance().onActivityResult(requestCode, resultCode, data);
        PhotoFileUtil.onActivityResult(requestCode, resultCode, data);
    }

    public static void shareToFriend(Bundle bundle){
        SDKInterface.getInstance().shareToFriend(bundle);
    }

    public static void shareToWechat(Bundle bundle){
        SDKInterface.getInstance().shareToWechat(bundle);
    }

    public static void shareToQQ(Bundle bundle){
        SDKInterface.getInstance().shareToQQ(bundle);
    }

    public static void shareToWeibo(Bundle bundle){
        SDKInterface.getInstance().shareToWeibo(bundle);
    }

    public static void genShareQRCode(Bundle bundle){
        SDKInterface.getInstance().genShareQRCode(bundle);
    }

    public static void setLilithSDKInfo(Bundle bundle){
        SDKInterface.getInstance().setLilithSDKInfo(bundle);
    }

    /**
     * One of the few forwarders that returns a value. The boolean comes straight from SDKInterface
     * with no caching here, so each call asks again.
     */
    public static boolean getSdkDebugSwitch(){
        return SDKInterface.getInstance().getSdkDebugSwitch();
    }

    public static void querySku(String[] skus){
        SDKInterface.getInstance().querySku(skus);
    }

    public static void onConsumeGoods(String[] skus, String[] transactionIds){
        // Returns silently when either array is null, so SDKInterface never gets a null here. The
        // two lengths are not compared, so a mismatch is passed on.
        if(skus == null || transactionIds == null) return;
        SDKInterface.getInstance().onConsumeGoods(skus, transactionIds);
    }

    public static void queryChannelCash(){
        SDKInterface.getInstance().queryChannelCash();
    }

    /**
     * Stores the reference given, so later changes the caller makes to that Bundle show up in
     * getExtraData.
     */
    public static void setExtraData(Bundle extraData){
        mExtraData = extraData;
    }

    /**
     * Returns null until setExtraData has been called.
     */
    public static Bundle getExtraData(){
        return mExtraData;
    }

    public static void bindLoginType(String json){
        SDKInterface.getInstance().bindLoginType(json);
    }

    public static void startIdCertification(){
        SDKInterface.getInstance().startIdCertification();
    }

    public static void reportMsgToAliCloud(String message){
        SDKInterface.getInstance().reportMsgToAliCloud(message);
    }

    public static int getDeviceScore(){
        return SDKInterface.getInstance().getDeviceScore();
    }

    public static void reportOnCreate() {
        SDKInterface.getInstance().reportOnCreate();
    }

    public static void setCustomerServiceDebug(boolean isDebug) {
        SDKInterface.getInstance().setCustomerServiceDebug(isDebug);
    }

    public static void setUpCustomerService(String appId, String region) {
        SDKInterface.getInstance().setUpCustomerService(appId, region);
    }

    public static void showCustomerServicePage(String exInfo) {
        SDKInterface.getInstance().showCustomerServicePage(exInfo);
    }

    public static String getAppId() {
        return SDKInterface.getInstance().getAppId();
    }

    public static void setLocale(String locale) {
        SDKInterface.getInstance().setLocale(locale);
    }

    public static void showBigVIP(String param) {
        SDKInterface.getInstance().showBigVIP(param);
    }

    public static void getLilithVipInfo() {
        SDKInterface.getInstance().getLilithVipInfo();
    }

    public static void updateLLHNetExtensions(String params) {
        SDKInterface.getInstance().updateLLHNetExtensions(params);
    }

    public static void manualLLHNetwork(JSONObject jsonObject) {
        SDKInterface.getInstance().manualLLHNetwork(jsonObject);
    }

    public static void initLLHNetworkDiagnosis(JSONObject jsonObject) {
        SDKInterface.getInstance().initLLHNetworkDiagnosis(jsonObject);
    }
    public static String getLogicalPackageName() {
        return SDKInterface.getInstance().getLogicalPackageName();
    }

    /**
     * Forwards to isNewReg; the wrapper's name and the target's differ by one letter, so search
     * for both when tracing calls.
     */
    public static boolean isNewSeg(){
        return SDKInterface.getInstance().isNewReg();
    }

    public static void sendPhoneCode(String phone, int scene){
        SDKInterface.getInstance().sendPhoneCode(phone, scene);
    }

    public static void sendEmailCode(String email, int scene){
        SDKInterface.getInstance().sendEmailCode(email, scene);
    }


    public static void authorizeThirdAbroad(String param){
        SDKInterface.getInstance().authorizeThirdAbroad(param);
    }

    public static void loginOrRegister(String param){
        SDKInterface.getInstance().loginOrRegister(param);
    }

    /**
     * Unlike the other single-string calls, it hands SDKInterface's String result back to the
     * caller.
     */
    public static String openSdkWebView(String param){
        return SDKInterface.getInstance().openSdkWebView(param);
    }

    public static void bindPhone(String param){
        SDKInterface.getInstance().bindPhone(param);
    }

    public static void bindEmail(String param){
        SDKInterface.getInstance().bindEmail(param);
    }

    public static void bindAuthorization(String param){
        SDKInterface.getInstance().bindAuthorization(param);
    }

    public static void showSwitchAccount(Activity activity){
        SDKInterface.getInstance().showSwitchAccount(activity);
    }

    public static void logout(Activity activity){
        SDKInterface.getInstance().logout(activity);
    }

    public static void fauUploadFile(String path, long uid){
        SDKInterface.getInstance().fauUploadFile(path, uid);
    }


    /**
     * The photo methods skip SDKInterface and call PhotoFileUtil directly. PhotoFileUtil is also
     * the second receiver of the permission and activity results forwarded above.
     */
    public static void openImageCapture(boolean crop){
        PhotoFileUtil.openImageCapture(crop);
    }
    public static void openPhotoAlbum(boolean crop){
        PhotoFileUtil.openPhotoAlbum(crop);
    }

    public static void checkPermission(String permission){
        PhotoFileUtil.checkPermission(permission);
    }

    public static void setPrivacy(String permission){
        PhotoFileUtil.setPrivacy(permission);
    }

    public static void saveImageToGallery(String photoFile){
        PhotoFileUtil.saveImageToGallery(photoFile);
    }

    /**
     * Returns void, as does getAdjustId, so no value comes back through this call's return.
     */
    public static void getStoreCountryCode(){
        SDKInterface.getInstance().getStoreCountryCode();
    }

    public static void getAdjustId(){
        SDKInterface.getInstance().getAdjustId();
    }

    public static void getCashierConfig(){ SDKInterface.getInstance().getCashierConfig();}

    public static void showHeimdallrCaptcha(String providerId, String taskId){ SDKInterface.getInstance().showHeimdallrCaptcha(providerId, taskId);}
}
