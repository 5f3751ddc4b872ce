/*
 * Receives the SDK's results: login, pay, account switch, bind, the protocol-view choice and app
 * token refreshes. Every callback is empty here; register a subclass with
 * LilithSDK.addSDKObserver.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;

public class SDKObserver {
    public void onLoginFinish(long uid, String extra, LoginType loginType, String token) {
    }

    public void onLoginFailed(LoginType loginType, int errorCode) {
    }

    public void onPayFinish(boolean success, int errorCode, String orderId, PayType payType) {
    }

    public void onSwitchAccountFinish(long uid, String extra, LoginType loginType) {
    }

    public void onSwitchAccountFailed(LoginType loginType, int errorCode) {
    }

    public void onBindFinish(boolean success, long uid, String extra, LoginType loginType) {
    }

    public void userDoInProtocolView(boolean isAgree) {
    }

    protected void onAppTokenRefreshed(String from, long appUid, String appToken, int channelIdx) {
    }
}
