package com.galnotra.sdk.base.handler

import android.app.Application
import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams
import com.galnotra.sdk.account.abroad.bean.QuickOrPgsLoginParams
import com.galnotra.sdk.account.accountSdk
import com.galnotra.sdk.account.answer
import com.galnotra.sdk.account.game
import com.galnotra.sdk.account.waitUntil
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.network.HttpsEngine
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.constant.SendCodeScene
import com.galnotra.sdk.common.constant.SendCodeType
import com.galnotra.sdk.common.util.DeviceUtils
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.AccountEndpoints

/** K9: the public query whether this device's guest account has another login bound. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceBoundQueryTest {
    private fun query(): Pair<Boolean, Int> {
        var result: Pair<Boolean, Int>? = null
        HandlerFactory.get(QueryDeviceRegisterHandler::class.java).queryDeviceIsRegister { bound, code -> result = bound to code }
        waitUntil("the answer") { result != null }
        return result!!
    }

    @Test
    fun theDeviceCountsAsBoundOnceItsGuestAccountHasAnEmail() {
        val server = accountSdk()
        assertEquals(false to 0, query())
        val sent = JSONObject(server.requests().last { it.path == "/api/park/sdk/device/is_binded" }.text())
        assertEquals(DeviceUtils.getQuickLoginPlayerID(), sent.getString("player_id"))

        val service = AccountServiceFactory.getInstance()
        val activity = game()
        val user = runBlocking { service.login(activity, QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN)) }
        assertEquals(false to 0, query())
        val email = "d${user.appUid}@mail.example"
        answer { cb -> service.sendCode(email, SendCodeType.EMAIL, SendCodeScene.LOGIN, cb) }
        answer { cb -> service.bind(activity, EmailLoginParams().also { it.account = email; it.code = AccountEndpoints.lastCode(email) }, cb) }
        assertEquals(true to 0, query())

        SDKConfig.configParams.sdkHostList = emptyList()
        assertEquals(false to HttpsEngine.ERR_NETWORK, query())
    }
}
