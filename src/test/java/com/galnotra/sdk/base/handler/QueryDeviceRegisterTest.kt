/*
 * Exercises QueryDeviceRegisterHandler against the stub server. It checks when the device's guest
 * account counts as bound, and how a refusal or an unreachable server reaches the callback.
 * query() issues one request, polls until its callback fires and returns the (bound, code) pair,
 * which each test compares after every step.
 */
package com.galnotra.sdk.base.handler

import android.app.Application
import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.abroad.bean.AbroadAutoLoginParams
import com.galnotra.sdk.account.abroad.bean.QuickOrPgsLoginParams
import com.galnotra.sdk.account.accountSdk
import com.galnotra.sdk.account.answer
import com.galnotra.sdk.account.domestic.params.LoginBindAuthParams
import com.galnotra.sdk.account.domestic.params.PhoneParams
import com.galnotra.sdk.account.game
import com.galnotra.sdk.account.waitUntil
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.constant.SendCodeScene
import com.galnotra.sdk.common.constant.SendCodeType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.AccountEndpoints
import stubs.server.BaseEndpoints

/** Whether this device's guest account is bound to another sign-in (command 334). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QueryDeviceRegisterTest {
    private val service get() = AccountServiceFactory.getInstance()

    @Before
    fun setUp() {
        accountSdk()
    }

    private fun query(): Pair<Boolean, Int> {
        var result: Pair<Boolean, Int>? = null
        // The callback may arrive on another thread, so the result is only read after waitUntil
        // sees it set.
        HandlerFactory.get(QueryDeviceRegisterHandler::class.java).queryDeviceIsRegister { bound, code -> result = bound to code }
        waitUntil("the answer") { result != null }
        return result!!
    }

    @Test
    fun deviceIsBoundOnceItsGuestAccountHasAPhone() {
        // Before any login, and again after a plain guest login, the device is reported as unbound
        // with code 0.
        assertEquals(false to 0, query())
        val guest = runBlocking { service.login(game(), QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN)) }
        assertEquals(false to 0, query())

        val phone = "+81 90-${System.nanoTime() % 10000}-1234"
        answer { cb -> service.sendCode(phone, SendCodeType.PHONE, SendCodeScene.LOGIN, cb) }
        // The stub stores the code under the number with spaces and dashes removed, so the lookup
        // strips them the same way.
        val code = AccountEndpoints.lastCode(phone.replace(" ", "").replace("-", ""))!!
        // Binding goes through a login that wraps the guest's uid and token as auto-login params
        // together with the phone and its code.
        val auto = AbroadAutoLoginParams().also { it.user = User(guest.appUid, guest.appToken, LoginType.TYPE_QUICK_LOGIN) }
        runBlocking { service.login(game(), LoginBindAuthParams(auto, PhoneParams(phone, code))) }
        assertEquals(true to 0, query())
    }

    @Test
    fun refusalsAndUnreachableServerReachTheCaller() {
        // An empty appId makes the server refuse, and its ERR_MISSING_FIELD code reaches the
        // caller unchanged.
        SDKConfig.configParams.appId = ""
        assertEquals(false to BaseEndpoints.ERR_MISSING_FIELD, query())
        SDKConfig.configParams.appId = "app-unsent"
        // With no hosts configured no request can be sent, and the callback gets false with code
        // -1.
        SDKConfig.configParams.sdkHostList = emptyList()
        assertEquals(false to -1, query())
    }
}
