/*
 * Opens the SDK's account screens (login, account switching, binding, passwords, profile, identity
 * checks, college verification, QR code login and account deletion) by building an Intent with the
 * chosen options as extras and starting it from the caller's Activity. Region flags in SDKConfig
 * and the ChannelServiceFactory state decide which screen or web page opens. Callbacks travel
 * inside the Intent through putUnitCallback, so the started screen can report a CallResult later.
 * The college-verification and QR-code entry points also report launch failures directly on the
 * given callback. The object holds no state besides TAG.
 */
package com.galnotra.sdk.account.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.galnotra.sdk.CustomerServiceInterface
import com.galnotra.sdk.account.AccountService
import com.galnotra.sdk.account.notification.AccountNotification
import com.galnotra.sdk.account.ui.bind.BindResult
import com.galnotra.sdk.account.ui.login.QRCodeLoginActivity
import com.galnotra.sdk.account.ui.login.QRCodeResult
import com.galnotra.sdk.account.ui.login.SilentLoginBLoC
import com.galnotra.sdk.base.BaseActivity
import com.galnotra.sdk.base.channel.ChannelServiceFactory
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.psp.CustomServiceFactory
import com.galnotra.sdk.base.service.SDKRemoteCallback
import com.galnotra.sdk.base.spi.ServiceManager
import com.galnotra.sdk.base.spi.injectOrNull
import com.galnotra.sdk.base.web.BrowserStarter
import com.galnotra.sdk.base.web.WebViewParams
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.util.DeviceUtils
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.putUnitCallback
import com.galnotra.sdk.startCustomerServiceBySdk

object AccountNavigator {

    val TAG = "AccountNavigator"

    @JvmOverloads
    fun showAutoLogin(activity: Activity, disableAutoLogin: Boolean = false) {
        //检查是否是渠道登录
        if (ChannelServiceFactory.getInstance().loginDelegateChannel != null) {
            //启动渠道登录页
            val intent = Intent(activity, ChannelLoginActivity::class.java)
            intent.putExtra("disableAutoLogin", disableAutoLogin)
            activity.startActivity(intent)
        } else {
            //检查是否是发行地登录
            if (SDKConfig.isPublication) {
                // These options differ from the LoginOptions defaults only in notifySwitchAccount
                // being false.
                showLogin(
                    activity, LoginOptions(
                        showBack = false,
                        notifySwitchAccount = false,
                        notifyOnSuccess = true,
                        notifyOnFail = true
                    )
                )
            } else {
                // The silent flow receives no options, so neither disableAutoLogin nor any notify
                // flags reach it.
                SilentLoginBLoC(activity).start()
            }
        }
    }

    /**
     * Copies every SwitchAccountOptions field into an extra with the same name. A null activity
     * drops the request with no log and no notification.
     */
    fun showSwitchAccount(activity: Activity?, options: SwitchAccountOptions) {
        if (activity == null) return
        val intent = Intent(activity, SwitchAccountActivity::class.java)
        intent.putExtra("showBack", options.showBack)
        intent.putExtra("enablePicker", options.enablePicker)
        intent.putExtra("notifySwitchAccount", options.notifySwitchAccount)
        intent.putExtra("notifyOnSuccess", options.notifyOnSuccess)
        intent.putExtra("notifyOnFail", options.notifyOnFail)
        // This extra is always written, so the receiving screen sees 0 rather than a missing key
        // when no failed uid was given.
        intent.putExtra("failedAppUid", options.failedAppUid)
        intent.putExtra("reLogin", options.reLogin)
        activity.startActivity(intent)
    }

    class SwitchAccountOptions @JvmOverloads constructor(
        val showBack: Boolean = false,
        val enablePicker: Boolean = true,
        val notifySwitchAccount: Boolean = true,
        val notifyOnSuccess: Boolean = true,
        val notifyOnFail: Boolean = true,
        val failedAppUid: Long = 0,
        val reLogin: Boolean = false
    )


    /**
     * Works like showSwitchAccount, but without the picker, failedAppUid and reLogin extras.
     */
    fun showLogin(activity: Activity?, options: LoginOptions) {
        if (activity == null) return
        val intent = Intent(activity, LoginActivity::class.java)
        intent.putExtra("showBack", options.showBack)
        intent.putExtra("notifySwitchAccount", options.notifySwitchAccount)
        intent.putExtra("notifyOnSuccess", options.notifyOnSuccess)
        intent.putExtra("notifyOnFail", options.notifyOnFail)
        activity.startActivity(intent)
    }

    class LoginOptions(
        val showBack: Boolean = false,
        val notifySwitchAccount: Boolean = true,
        val notifyOnSuccess: Boolean = true,
        val notifyOnFail: Boolean = true,
    )


    /**
     * Opens the generic BindActivity with only forceBind. Unlike showBindEmail, it adds no
     * loginType and no callback.
     */
    fun showBind(activity: Activity?, forceBind: Boolean) {
        if (activity == null) return
        val intent = Intent(activity, BindActivity::class.java)
        intent.putExtra("forceBind", forceBind)
        activity.startActivity(intent)
    }

    /**
     * 所有绑定入口的聚合，用于跳转 Lilith 账号中的 绑定界面
     */
    @JvmOverloads
    fun showBindLilith(activity: Activity?, callback: ResultCallback<BindResult, Unit>? = null) {
        // Routes by region: foreign builds go to email binding, and all others go to phone
        // binding. callBySDK is always true here. A null activity is passed through and dropped by
        // the target method.
        if (SDKConfig.isForeign){
            //海外走邮箱
            showBindEmail(activity, callback,true)
        }else{
            //国内走手机号
            showBindPhone(activity,callback,true)
        }
    }

    /**
     * Reuses BindActivity and marks it with the email login type. The callback may be null and is
     * handed to putUnitCallback unchanged.
     */
    @JvmOverloads
    fun showBindEmail(activity: Activity?, callback: ResultCallback<BindResult, Unit>? = null, callBySDK:Boolean = true) {
        if (activity == null) return
        val intent = Intent(activity, BindActivity::class.java)
        intent.putExtra("loginType", LoginType.TYPE_EMAIL_LOGIN)
        intent.putExtra("callBySDK",callBySDK)
        intent.putUnitCallback(callback = callback)
        activity.startActivity(intent)
    }

    /**
     * Phone binding has its own BindPhoneActivity, so no loginType extra is needed.
     */
    @JvmOverloads
    fun showBindPhone(activity: Activity?, callback: ResultCallback<BindResult, Unit>? = null, callBySDK:Boolean = true) {
        if (activity == null) return
        val intent = Intent(activity, BindPhoneActivity::class.java)
        intent.putExtra("callBySDK", callBySDK)
        intent.putUnitCallback(callback = callback)
        activity.startActivity(intent)
    }

    /**
     * The account string may be null and is forwarded unchanged in the account extra.
     */
    fun showForgetPassword(activity: Activity?, account: String?) {
        if (activity == null) return
        val intent = Intent(activity, ForgetPasswordActivity::class.java)
        intent.putExtra("account", account)
        activity.startActivity(intent)
    }

    /**
     * Both flags are always written as extras, so SetPasswordActivity can tell the forget-password
     * flow from a plain password setup.
     */
    fun showSetPassword(activity: Activity?, account: String?, isForgetPassword: Boolean, showBack: Boolean) {
        if (activity == null) return
        val intent = Intent(activity, SetPasswordActivity::class.java)
        intent.putExtra("account", account)
        intent.putExtra("isForgetPassword", isForgetPassword)
        intent.putExtra("showBack", showBack)
        activity.startActivity(intent)
    }

    fun showProfile(activity: Activity?) {
        showProfile(activity, null)
    }

    /**
     * Does nothing when a unified channel is present. That also silences showAccountBindings and
     * showLocalAccounts, which both come through here. dest is passed through as an extra to
     * ProfileActivity.
     */
    fun showProfile(activity: Activity?, dest: String? = null) {
        if (activity == null) return
        // 如果是渠道合一，直接返回
        if (ChannelServiceFactory.getInstance().hasUniChannel()) return

        val intent = Intent(activity, ProfileActivity::class.java)
        intent.putExtra("dest", dest)
        activity.startActivity(intent)
    }

    fun showAccountBindings(activity: Activity?) {
        if (activity == null) return
        // Opens ProfileActivity with dest set to account_bindings, subject to the same
        // unified-channel check.
        showProfile(activity, "account_bindings")
    }

    fun showLocalAccounts(activity: Activity?) {
        if (activity == null) return
        showProfile(activity, "local_accounts")
    }

    /**
     * Requires a current user from AccountService; otherwise it logs and returns. Foreign builds
     * hand off to customer service with the close_account topic. Other builds open a web page.
     * Every exception, including a failed cast of the CustomServiceFactory instance, is logged and
     * swallowed, so the caller gets no signal.
     */
    fun showDeleteAccount(activity: Activity?, source: String) {
        if(activity == null)
            return
        try {
            val service = ServiceManager.getInstance().get(AccountService::class.java)
            if(service?.currentUser == null) {
                LLog.e(TAG, "current user null")
                return
            }
            if(SDKConfig.isForeign) {
                //海外 拉起客服
                (CustomServiceFactory.getInstance() as CustomerServiceInterface).startCustomerServiceBySdk("close_account")
            } else {
                // The URL is the account-center host plus /cancel with two encoded query values.
                // For example, host H and source "settings" give H/cancel?locale=<language
                // code>&source=settings.
                val builder =
                    Uri.parse(SDKConfig.getConfigParams().getAccountCenterHost() + "/cancel")
                        .buildUpon()
                        .appendQueryParameter("locale", DeviceUtils.getLilithLanguageCode(SDKConfig.getLocale()))
                        .appendQueryParameter(
                            "source",
                            source
                        )
                val uri = builder.build()
                LLog.d(TAG, "Account cancel url ===> $uri")
                val webViewParams = WebViewParams(uri.toString())
                webViewParams.title = "账号注销"
                // The web view opens in the orientation BaseActivity reports, rather than a fixed
                // one.
                webViewParams.orientation = BaseActivity.getOrientation()
                BrowserStarter.startWebView(activity, webViewParams)
            }
        } catch (e: Exception) {
            LLog.e("AccountNavigator", "showDeleteAccount >>> error!", e)
        }
    }



    /**
     * 跳转到实名认证页面
     */
    fun showIdentify(activity: Activity?,
                     showBack: Boolean = false,
                     showSwitch:Boolean = true,//是否显示切换账号
                     fromPass:Boolean = false
    ) {
        LLog.d("AccountNavigator","showIdentify")
        // Falls back to the SDK context when activity is null, and returns silently if both are
        // null. A non-Activity context is why FLAG_ACTIVITY_NEW_TASK is added below.
        val context = activity ?: SDKConfig.getContext() ?: return
        if(SDKConfig.isVietnam) {
            //校验越南实名认证参数
            val h5HostUrl = SDKConfig.getConfigParams().getH5HostUrl()
            // A blank H5 host stops the Vietnam flow before any screen opens. The failure is
            // reported through the login-fail notification instead.
            if(h5HostUrl.isNullOrBlank()) {
                LLog.e("AccountNavigator", "Vietnam Identify Params Invalid")
                AccountNotification.notifyLoginFail(AccountNotification.LoginScene.LOGIN, LoginType.TYPE_QUICK_LOGIN, -18)
                return
            }
        }

        try {
            val intent = if (SDKConfig.isVietnam) {
                //越南的实名认证
                val accountService by injectOrNull<AccountService>()
                // A missing AccountService or a missing current user ends the call silently, with
                // nothing notified.
                val service = accountService ?: return
                val currentUser = service.getCurrentUser() ?: return
                //如果已完成实名认证（年龄）以及 手机号验证，则直接返回
                if (currentUser.userInfo.isIdentified() && currentUser.userInfo.isVietnamPhoneVerify()) {
                    return
                }
                Intent().apply {
                    //已实名但未验证手机号时走手机号验证，否则走实名认证
                    val path = if (currentUser.userInfo.isIdentified() && !currentUser.userInfo.isVietnamPhoneVerify()) {
                        action = "com.galnotra.sdk.action.verify.phone.vietnam"
                        "/phoneCodeVerify"
                    } else {
                        action = "com.galnotra.sdk.action.identify.vietnam"
                        "/identity"
                    }
                    val h5HostUrl = SDKConfig.getConfigParams().getH5HostUrl()
                    // The host was checked non-blank above, so the empty-string fallback is
                    // reached only if this second read returns null.
                    val url = h5HostUrl?.let {
                        // path() replaces any path already in the host URL instead of appending to
                        // it. With default arguments, the query becomes
                        // showSwitchAccount=1&showBack=0&lang=<code>.
                        Uri.parse(it).buildUpon().path(path)
                            .appendQueryParameter("showSwitchAccount",if(showSwitch) "1" else "0")
                            .appendQueryParameter("showBack", if (showBack) "1" else "0")
                            .appendQueryParameter("lang", DeviceUtils.getLilithLanguageCode(SDKConfig.getLocale()))
                            .build().toString()
                    } ?: ""
                    LLog.d("AccountNavigator", "url = $url")
                    val webViewParams = WebViewParams(url)
                    webViewParams.showHeader = false
                    putExtra("extra_params", webViewParams)
                    putExtra("from_pass", fromPass)
                }

            } else {
                // Outside Vietnam this is an implicit intent identified by its action alone.
                Intent("com.galnotra.sdk.action.identify")
            }
            // Restricting the intent to this package keeps another app's activity with the same
            // action from being chosen.
            intent.setPackage(context.packageName)
            // Together with CLEAR_TOP, an identify screen already in the task is brought forward,
            // closing the activities above it, instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // This includes the case where no activity handles the action. It is only logged, and
            // the caller gets nothing back.
            LLog.e("AccountNavigator", "start identify activity failed", e)
        }
    }



    /**
     * 打开大学生认证界面
     */
    fun showCollegeVerification(activity: Activity, callback: SDKRemoteCallback) {
        // Adapts the screen's CallResult to SDKRemoteCallback. Success maps to (true, 0, null),
        // and any other result is read as CallResult.Error for its errCode. Any Throwable during
        // launch reports the fixed code 10020300.
        try {
            val intent = Intent(activity, CollegeVerificationActivity::class.java)
            intent.putUnitCallback { result ->
                if (result.isSuccess()) {
                    callback.onResult(true, 0, null)
                } else {
                    callback.onResult(false, (result as CallResult.Error).errCode, null)
                }
            }
            activity.startActivity(intent)
        } catch (e: Throwable) {
            LLog.w(TAG, "showCollegeVerification error!", e)
            callback.onResult(false, 10020300, null)
        }
    }

    /**
     * Same flow as the other overload, but the given url is sent to CollegeVerificationActivity as
     * WebViewParams under extra_params.
     */
    fun showCollegeVerification(
        activity: Activity,
        url: String,
        callback: SDKRemoteCallback,
    ) {
        try {
            val intent = Intent(activity, CollegeVerificationActivity::class.java)
            val webViewParams = WebViewParams(url)
            intent.putExtra("extra_params", webViewParams)
            intent.putUnitCallback { result ->
                if (result.isSuccess()) {
                    callback.onResult(true, 0, null)
                } else {
                    callback.onResult(false, (result as CallResult.Error).errCode, null)
                }
            }
            activity.startActivity(intent)
        } catch (e: Throwable) {
            LLog.w(TAG, "showCollegeVerification error!", e)
            callback.onResult(false, 10020300, null)
        }
    }

    /**
     * 启动二维码扫码登录界面
     */
    fun showQRCodeLogin(activity: Activity, resultCallback: ResultCallback<QRCodeResult, Unit>): Boolean {
        // Needs a non-blank H5 host. Otherwise the callback receives error -1 at once and the
        // method returns false.
        if (SDKConfig.getConfigParams().getH5HostUrl().isNullOrBlank()) {
            LLog.e(TAG, "showQRCodeLogin h5HostUrl is null")
            resultCallback.onComplete(CallResult.Error(-1, "showQRCodeLogin h5HostUrl is null", Unit))
            return false
        }

        try {
            val intent = Intent(activity, QRCodeLoginActivity::class.java)
            intent.putUnitCallback(callback = resultCallback)
            activity.startActivity(intent)
            // true only means startActivity did not throw. The scan outcome arrives later through
            // resultCallback.
            return true

        } catch (e: Exception) {
            LLog.e(TAG, "showQRCodeLogin error!", e)
            resultCallback.onComplete(CallResult.Error(-1, "showQRCodeLogin error!", Unit))
        }
        // Reached only after a launch exception, when the callback has already been given error
        // -1.
        return false
    }


}
