/*
 * The account service. Every login and bind goes through the auth interceptor chain (failure
 * logging, then the request to the account server with the fields AccountParamsConverter builds).
 * A successful login becomes the current user (UserManager) and, unless the caller asked not to,
 * a remembered account (AutoLoginUtil). When an auto login comes back with a new token, the game is
 * told through the SDK's token-refresh observers.
 */
package com.galnotra.sdk.account

import android.app.Activity
import android.os.Bundle
import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.account.abroad.bean.AbroadAutoLoginParams
import com.galnotra.sdk.account.abroad.bean.QuickOrPgsLoginParams
import com.galnotra.sdk.account.base.InterceptorChain
import com.galnotra.sdk.account.base.Interceptor
import com.galnotra.sdk.account.base.Chain
import com.galnotra.sdk.account.base.auth.AccountParamsConverter
import com.galnotra.sdk.account.base.auth.AuthContext
import com.galnotra.sdk.account.base.auth.AuthRequest
import com.galnotra.sdk.account.base.auth.AuthResponse
import com.galnotra.sdk.account.base.auth.LoggingAuthInterceptor
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.account.notification.AccountNotification
import com.galnotra.sdk.account.domestic.params.LoginBindAuthParams
import com.galnotra.sdk.account.interfaces.account.BindFailResult
import com.galnotra.sdk.account.interfaces.account.SendCodeResult
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams
import com.galnotra.sdk.account.interfaces.bean.AutoLoginParams
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.base.autologin.AutoLoginUtil
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.base.spi.ModuleLoader
import com.galnotra.sdk.base.spi.ServiceManager
import com.galnotra.sdk.base.spi.ServiceProvider
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.constant.SendCodeScene
import com.galnotra.sdk.common.constant.SendCodeType
import com.galnotra.sdk.common.error.getErrCode
import com.galnotra.sdk.context.SDKContext
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.GeneralException
import com.galnotra.sdk.core.async.ResultCallback
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Every callback-based entry point runs through answer on scope. login itself is a suspend
 * function that runs in the caller's coroutine.
 */
class AccountServiceImpl : AccountService {
    /**
     * SupervisorJob keeps one failed request from cancelling the others launched here.
     * Dispatchers.Main runs the coroutines, and so the callbacks, on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The last interceptor: sends the request's fields to the account server. */
    private val server = object : Interceptor<AuthRequest, AuthResponse, AuthContext> {
        // It never calls chain.proceed, so it ends the chain. The path is ACCOUNT with the action
        // appended, for example the "login" or "bind" action passed to auth.
        override suspend fun intercept(request: AuthRequest, chain: Chain<AuthRequest, AuthResponse, AuthContext>) =
            AuthResponse(AccountServer.post(AccountServer.ACCOUNT + request.action, AccountParamsConverter().convert(request.params, chain.context)))
    }

    /**
     * Each call builds a fresh chain. LoggingAuthInterceptor gets the request first and wraps the
     * server call, so it also sees that call's failure. The result is the server's JSON answer.
     */
    private suspend fun auth(activity: Activity?, action: String, params: IAccountParams) =
        InterceptorChain(listOf(LoggingAuthInterceptor(), server), AuthContext(activity))
            .proceed(AuthRequest(action, params.type, params)).data

    override fun getCurrentUser(): User? = UserManager.getInstance().currentUser

    override suspend fun login(activity: Activity?, params: IAccountParams): User {
        // Play Games sign-in is not part of this build: a Play Games login is the device's quick login.
        val request = if (params is QuickOrPgsLoginParams && params.type == LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN)
            // Only the request that is sent changes. params keeps the caller's object, so the
            // auto-login checks below still see it.
            QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN) else params
        // The watcher is taken before the request, so an abortLogin call made while the server is
        // answering is noticed afterwards. The exception then skips storing the user, and answer
        // rethrows it, so a loginOrRegister callback gets no result.
        val watcher = AccountNotification.newLoginAbortWatcher()
        val detail = AccountServer.parseUserDetail(auth(activity, "login", request))
        if (watcher.aborted) throw CancellationException("the SDK was shut down during the login")
        val user = detail.user
        // auto is null for any other kind of parameters. The checks below then give: not a QR code
        // login, and the account is remembered (null != false is true).
        val auto = params as? AutoLoginParams
        user.isQrCodeLogin = auto?.qrCodeLogin == true
        // This is seconds since the epoch, the same value stored in the remembered account.
        user.lastLoginTime = System.currentTimeMillis() / 1000
        UserManager.getInstance().setCurrentUserDetail(detail)
        if (auto?.rememberAccount != false) {
            AutoLoginUtil.putAutoLoginUser(
                AutoLoginUser(user.appUid, user.appToken, user.loginType, user.name, user.lastLoginTime)
                    .also { it.isQrCodeLogin = user.isQrCodeLogin })
        }
        val sent = auto?.user
        // Only an auto login of the same account whose token came back changed is reported. For
        // example, sent uid 42 with token a and answered uid 42 with token b is reported; a
        // different uid, or the same token, reports nothing.
        if (sent != null && sent.appUid == user.appUid && sent.appToken != user.appToken) {
            LilithSDK.getInstance().notifyAppTokenRefreshed("auto_login", user.appUid, user.appToken, 0)
        }
        return user
    }

    override suspend fun requestThirdPartyAuth(
        activity: Activity?, loginType: LoginType, action: Int, params: Bundle?
    ): AuthorizationParams = ThirdPartyAuth.authorize(activity, loginType, params)

    /**
     * On failure the extra is also a SendCodeResult with the account, empty when null. The
     * response body is not read.
     */
    override fun sendCode(
        account: String?, type: SendCodeType, scene: SendCodeScene,
        callback: ResultCallback<SendCodeResult, SendCodeResult>
    ) = answer(callback, { SendCodeResult(account.orEmpty()) }) {
        AccountServer.post(
            AccountServer.SEND_CODE,
            mapOf("account" to account, "code_type" to type.name.lowercase(), "scene" to scene.name.lowercase())
        )
        SendCodeResult(account.orEmpty())
    }

    /**
     * Quick and email login always come first, followed by the types that have a login strategy.
     */
    override fun getAvailableLoginTypes(): List<LoginType> =
        listOf(LoginType.TYPE_QUICK_LOGIN, LoginType.TYPE_EMAIL_LOGIN) + ThirdPartyAuth.types()

    override fun authorize(activity: Activity?, loginType: LoginType, callback: ResultCallback<AuthorizationParams, Unit>) =
        answer(callback, { }) { requestThirdPartyAuth(activity, loginType, 0, null) }

    override fun loginOrRegister(activity: Activity?, params: IAccountParams, callback: ResultCallback<User, ExtraInfo>) =
        answer(callback, { ExtraInfo() }) { login(activity, params) }

    override fun bind(activity: Activity?, params: IAccountParams, callback: ResultCallback<Unit, BindFailResult?>) =
        answer(callback, { e ->
            (e as? AccountServerException)?.data?.takeIf { it.has("app_uid") }?.let {
                // Only an AccountServerException whose data has app_uid gives a BindFailResult,
                // which describes the other account. Missing optional fields become empty strings
                // or 0, and any other failure gives null.
                BindFailResult(it.getLong("app_uid"), it.optString("app_token"), it.optLong("lilith_id"), it.optString("lilith_token"))
            }
        }) {
            // Binding needs a current user; without one the callback gets ERR_NOT_LOGGED_IN.
            val current = UserManager.getInstance().currentUserDetail
                ?: throw GeneralException(ERR_NOT_LOGGED_IN, "not logged in")
            // The current user goes in as the auto-login half and params as the bind half. Abroad
            // email or third-party bind halves are sent with the plat_ prefix.
            val login = AbroadAutoLoginParams().also { it.user = current.user }
            val detail = AccountServer.parseUserDetail(auth(activity, "bind", LoginBindAuthParams(login, params)))
            // The server's detail replaces the current one and is saved. The remembered account is
            // not updated here.
            UserManager.getInstance().setCurrentUserDetail(detail)
        }

    /** Runs block and hands its value, or its failure's code and message with extra(failure), to callback. */
    private fun <T, E> answer(callback: ResultCallback<T, E>, extra: (Throwable) -> E, block: suspend () -> T) {
        scope.launch {
            val result = try {
                CallResult.Success(block())
            } catch (e: CancellationException) {
                // It is rethrown so cancellation ends the coroutine instead of reaching the
                // callback as an error.
                throw e
            } catch (e: Throwable) {
                CallResult.Error(e.getErrCode(), e.message.orEmpty(), extra(e))
            }
            callback.onComplete(result)
        }
    }

    companion object {
        const val ERR_NOT_LOGGED_IN = 10020010
    }
}

/** Registers the account service when the SDK starts (META-INF/services). */
class AccountModuleLoader : ModuleLoader {
    override fun load(context: SDKContext) {
        // AccountServiceFactory.getInstance reads this entry. The lambda builds the
        // AccountServiceImpl.
        ServiceManager.getInstance().put(
            ServiceProvider(AccountService::class.java, "account", true, null, { AccountServiceImpl() }, null)
        )
    }
}
