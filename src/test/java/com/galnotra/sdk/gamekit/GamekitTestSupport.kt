/*
 * Shared helpers for the gamekit Robolectric tests. awaitMain drives the main looper until a value
 * appears. startSdk brings up StubServer, SDKConfig and SDKRuntime and can log a player in.
 * SdkResults queues the SDK's result broadcasts. Both startSdk's login and SdkResults.next wait
 * through awaitMain, so SDK callbacks posted to the main thread run while the test waits.
 */
package com.galnotra.sdk.gamekit

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.abroad.bean.QuickOrPgsLoginParams
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.Constants
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.CallResult
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.util.concurrent.LinkedBlockingQueue

/** Runs the main looper until [get] gives a value. */
fun <T> awaitMain(what: String, get: () -> T?): T {
    // Polls for up to 10 seconds. Each pass idles the main looper so queued callbacks run, then
    // checks get, then sleeps 20 ms so background threads can progress.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
    // fail throws an AssertionError, so this line is never reached; it only lets the function end
    // without returning a T.
    throw IllegalStateException()
}

/** The SDK started on the stand-in server, a game screen, and (with [login]) a player logged in by quick login. */
fun startSdk(login: Boolean): Activity {
    StubServer.start()
    val app = RuntimeEnvironment.getApplication()
    SDKConfig.init(app, true)
    SDKRuntime.getInstance().init(app)
    // These are set after both init calls, so they are in place before the login request below.
    SDKConfig.configParams.sdkHostList = listOf("https://sdk.example")
    SDKConfig.configParams.appId = "gamekit"
    val game = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Logging out first means every start begins without a player, even if an earlier test logged
    // one in.
    UserManager.getInstance().logout()
    if (login) {
        var done: CallResult<User, *>? = null
        AccountServiceFactory.getInstance().loginOrRegister(game, QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN)) { done = it }
        // Waits until the login callback has stored its result, then fails the test unless that
        // result is a success.
        awaitMain("login") { done }.let { check(it.isSuccess()) { "login failed: $it" } }
    }
    return game
}

/** The SDK's in-app result broadcasts (custom records, LAB), in order. */
class SdkResults(context: Context) {
    private val queue = LinkedBlockingQueue<Intent>()

    init {
        // The receiver is registered on the application context for the SDK's required action and
        // is not exported, so only broadcasts of that action sent inside the app reach the queue.
        context.applicationContext.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                queue.add(intent)
            }
        }, IntentFilter(Constants.BroadcastConstants.getRequiredAction(context)), Context.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Returns the oldest broadcast not yet taken. poll gives null while the queue is empty, so
     * awaitMain keeps idling until one arrives or 10 s pass.
     */
    fun next(): Intent = awaitMain("SDK result broadcast") { queue.poll() }
}
