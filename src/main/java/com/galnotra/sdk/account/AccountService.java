/*
 * The account service: who is logged in, logging in with any kind of parameters, third-party
 * authorization, verification codes, and binding credentials to the current account. The login and
 * authorization calls are Kotlin suspend functions (the trailing Continuation); the others answer
 * their callback on the main thread.
 */
package com.galnotra.sdk.account;

import android.app.Activity;
import android.os.Bundle;

import com.galnotra.sdk.account.interfaces.account.BindFailResult;
import com.galnotra.sdk.account.interfaces.account.SendCodeResult;
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams;
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo;
import com.galnotra.sdk.account.interfaces.bean.IAccountParams;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.SendCodeScene;
import com.galnotra.sdk.common.constant.SendCodeType;
import com.galnotra.sdk.core.async.ResultCallback;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface AccountService {
    User getCurrentUser();

    /** suspend fun login(activity, params): User; fails with a GeneralException. */
    Object login(Activity activity, IAccountParams params, Continuation<? super User> continuation);

    /** suspend fun requestThirdPartyAuth(activity, loginType, action, params): AuthorizationParams. */
    Object requestThirdPartyAuth(Activity activity, LoginType loginType, int action, Bundle params,
                                 Continuation<? super AuthorizationParams> continuation);

    void sendCode(String account, SendCodeType type, SendCodeScene scene,
                  ResultCallback<SendCodeResult, SendCodeResult> callback);

    List<LoginType> getAvailableLoginTypes();

    void authorize(Activity activity, LoginType loginType, ResultCallback<AuthorizationParams, Unit> callback);

    void loginOrRegister(Activity activity, IAccountParams params, ResultCallback<User, ExtraInfo> callback);

    void bind(Activity activity, IAccountParams params, ResultCallback<Unit, BindFailResult> callback);
}
