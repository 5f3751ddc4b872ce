package com.galnotra.sdk.account

import android.app.Activity
import android.os.Looper
import com.galnotra.sdk.LilithSDK
import com.galnotra.sdk.SDKObserver
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.CallResult
import com.galnotra.sdk.core.async.ResultCallback
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.util.concurrent.atomic.AtomicInteger

private val apps = AtomicInteger()

/**
 * The SDK as the app sets it up (SDKRuntime loads the account module), with the account server
 * stand-in and a fresh app id (the remembered accounts are kept per app id in a process singleton).
 */
fun accountSdk(): StubServer {
    val server = StubServer.start()
    val app = RuntimeEnvironment.getApplication()
    SDKConfig.init(app, true)
    SDKRuntime.getInstance().init(app)
    SDKConfig.configParams.appId = "app${apps.incrementAndGet()}"
    SDKConfig.configParams.sdkHostList = listOf("https://sdk.example")
    SDKConfig.configParams.h5HostUrl = "https://h5.example"
    UserManager.getInstance().logout()
    return server
}

fun game(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** Runs the main looper until the condition holds. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

/** The result a callback-style call delivers. */
fun <T, E> answer(call: (ResultCallback<T, E>) -> Unit): CallResult<T, E> {
    var result: CallResult<T, E>? = null
    call { result = it }
    waitUntil("the answer") { result != null }
    return result!!
}

/** What the SDK observers (the game's bridge) were told, as "event:args". */
class Observed : SDKObserver() {
    val events = mutableListOf<String>()

    init {
        LilithSDK.getInstance().addSDKObserver(this)
    }

    override fun onLoginFinish(uid: Long, extra: String?, loginType: LoginType?, token: String?) {
        events += "login:$uid:$loginType"
    }

    override fun onLoginFailed(loginType: LoginType?, errorCode: Int) {
        events += "loginFail:$loginType:$errorCode"
    }

    override fun onSwitchAccountFinish(uid: Long, extra: String?, loginType: LoginType?) {
        events += "switch:$uid:$loginType"
    }

    override fun onSwitchAccountFailed(loginType: LoginType?, errorCode: Int) {
        events += "switchFail:$loginType:$errorCode"
    }

    override fun onBindFinish(success: Boolean, uid: Long, extra: String?, loginType: LoginType?) {
        events += "bind:$success:$uid:$loginType"
    }

    override fun onAppTokenRefreshed(from: String?, appUid: Long, appToken: String?, channelIdx: Int) {
        events += "token:$appUid:$appToken"
    }

    fun remove() = LilithSDK.getInstance().removeSDKObserver(this)
}
