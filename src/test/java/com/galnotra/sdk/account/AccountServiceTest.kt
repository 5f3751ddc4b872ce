/*
 * Checks that a guest session can gain an email login through a sign-in code. setUp calls
 * accountSdk before each test, which gives the test a new app id and a signed-out user. The test
 * logs in, asks the server for an email code and reads that code back from AccountEndpoints. It
 * then binds the email and checks that the current user now holds email login info.
 */
package com.galnotra.sdk.account

import android.app.Application
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams
import com.galnotra.sdk.account.abroad.bean.QuickOrPgsLoginParams
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.constant.SendCodeScene
import com.galnotra.sdk.common.constant.SendCodeType
import com.galnotra.sdk.core.async.CallResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.AccountEndpoints

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountServiceTest {
    @Before
    fun setUp() {
        accountSdk()
    }

    @Test
    fun quickLoginThenEmailBindByCode() {
        val service = AccountServiceFactory.getInstance()
        val activity = game()
        // The Play Games params come back here as a quick-login guest, which the next two asserts
        // pin down.
        val user = runBlocking { service.login(activity, QuickOrPgsLoginParams(LoginType.TYPE_GOOGLE_PLAY_GAMES_SERVICES_LOGIN)) }
        assertEquals(LoginType.TYPE_QUICK_LOGIN, user.loginType)
        assertTrue(user.isGuest)
        val email = "p${user.appUid}@mail.example"
        val sent = answer { cb -> service.sendCode(email, SendCodeType.EMAIL, SendCodeScene.LOGIN, cb) }
        assertTrue(sent.isSuccess())
        // lastCode is read only after sendCode has answered, so the server has recorded the code
        // for this address by then.
        val params = EmailLoginParams().also { it.account = email; it.code = AccountEndpoints.lastCode(email) }
        val bound = answer { cb -> service.bind(activity, params, cb) }
        assertEquals(CallResult.Success(Unit), bound)
        assertTrue(service.currentUser!!.userInfo.getLoginTypeInfo(LoginType.TYPE_EMAIL_LOGIN) != null)
    }
}
