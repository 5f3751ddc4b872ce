/*
 * Keeps one SDK observer that turns login, pay, account-switch, bind and privacy-consent events
 * into string messages for native code through IJavaInterface.nativeMsgCallback. Each handler
 * calls super first and then sends the event name, a "success" or "fail" status, and the related
 * ids or error code. Subclasses share this instance through the protected field.
 */
package sdk;

import android.app.Activity;
import android.util.Log;

import com.galnotra.sdk.SDKObserver;
import com.galnotra.sdk.base.observer.UILessSDKObserver;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;

import sh.galvadex.hgame.IJavaInterface;
import sh.galvadex.hgame.platform.Platform;
import sh.galvadex.hgame.tools.SharePreferenceUtil;

/**
 * 登录 & 支付 结果回调的处理
 */
public class Observer {
    /**
     * One observer is created per instance when the object is built; ISDKInterface's singleton
     * therefore holds one.
     */
    protected SDKObserver mObserver = new UILessSDKObserver() {

        @Override
        public void onLoginFinish(long uid, String extra, LoginType loginType, String iToken) {
            super.onLoginFinish(uid, extra, loginType, iToken);
            Log.d("hgame", "uid:" + uid + " loginType:" + loginType);
            // The argument order is fixed: event, status, uid, extra, token. The native parser
            // depends on it.
            IJavaInterface.nativeMsgCallback("login", "success", String.valueOf(uid), extra, iToken);
            // On success the uid string is passed on, and on failure the error code is passed
            // through the same call instead.
            Platform.getInstance().updateLLHNetExtensions(String.valueOf(uid));
            // The login-finished hook in Platform runs only on success, never after onLoginFailed.
            Platform.getInstance().onLoginFinsh();
        }

        @Override
        public void onLoginFailed(LoginType loginType, int errorCode) {
            super.onLoginFailed(loginType, errorCode);
            IJavaInterface.nativeMsgCallback("login", "fail", String.valueOf(errorCode));
            Platform.getInstance().updateLLHNetExtensions(String.valueOf(errorCode));
        }

        @Override
        public void onPayFinish(boolean success, int errorCode, String orderId, PayType paytype) {
            super.onPayFinish(success, errorCode, orderId, paytype);
            // The error code is sent even when success is true, so the native side reads the
            // status first.
            IJavaInterface.nativeMsgCallback("pay", success ? "success" : "fail", String.valueOf(errorCode), orderId);
        }

        @Override
        public void onSwitchAccountFailed(LoginType loginType, int errorCode){
            super.onSwitchAccountFailed(loginType, errorCode);
            // A failed switch sends only the status, with no error code or login type.
            IJavaInterface.nativeMsgCallback("switch", "fail");
        }

        @Override
        public void onSwitchAccountFinish(long uid, String extra, LoginType loginType) {
            super.onSwitchAccountFinish(uid, extra, loginType);
            IJavaInterface.nativeMsgCallback("switch", "success", String.valueOf(uid), extra);
        }

        @Override
        public void onBindFinish(boolean isSucceed, long uid, String extra, LoginType loginType){
            super.onBindFinish(isSucceed, uid, extra, loginType);
            IJavaInterface.nativeMsgCallback("bind", isSucceed ? "success" : "fail", String.valueOf(uid), extra);
        }
        // 隐私协议回调
        @Override
        public void userDoInProtocolView(boolean isAgree){
            // Agreeing stores is_first_launch as false before starting login, so the flag is saved
            // even if login fails. Refusing exits the game.
            if (isAgree){
                Activity activity = Platform.getInstance().getActivity();
                SharePreferenceUtil.saveBoolean(activity,
                        "is_first_launch",
                        false);
                SDKHelper.login(activity);
            }
            else {
                Platform.getInstance().exitGame();
            }
        }
    };
}
