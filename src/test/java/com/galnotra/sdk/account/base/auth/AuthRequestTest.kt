/*
 * Checks the body of the login request that LoginBindAuthParams sends when one call both logs in
 * and binds. The auto-login half travels as player_id, pass and type, and the phone half travels
 * under plat_-prefixed fields. It also checks that params which cannot be built, and server
 * refusals, surface as GeneralException codes. For the token refusal it checks that
 * LoggingAuthInterceptor writes a matching log line. setUp keeps the server that accountSdk
 * returns so the test can read the requests it received.
 */
package com.galnotra.sdk.account.base.auth

import android.app.Application
import android.util.Base64
import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.abroad.bean.AbroadAutoLoginParams
import com.galnotra.sdk.account.abroad.bean.QuickOrPgsLoginParams
import com.galnotra.sdk.account.accountSdk
import com.galnotra.sdk.account.answer
import com.galnotra.sdk.account.domestic.params.LoginBindAuthParams
import com.galnotra.sdk.account.domestic.params.PhoneParams
import com.galnotra.sdk.account.game
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.constant.SendCodeScene
import com.galnotra.sdk.common.constant.SendCodeType
import com.galnotra.sdk.core.async.GeneralException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubs.server.AccountEndpoints
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthRequestTest {
    private lateinit var server: StubServer
    /**
     * The getter calls getInstance on each access instead of holding one instance.
     */
    private val service get() = AccountServiceFactory.getInstance()

    @Before
    fun setUp() {
        server = accountSdk()
    }

    /**
     * Failures come back as a failed Result, so the tests can read the GeneralException instead of
     * catching it.
     */
    private fun login(params: com.galnotra.sdk.account.interfaces.bean.IAccountParams) =
        runBlocking { runCatching { service.login(game(), params) } }

    @Test
    fun loginAndBindInOneRequestSendsTheBindHalfWithThePlatPrefix() {
        val guest = login(QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN)).getOrThrow()
        // The middle group comes from nanoTime % 10000 and can be shorter than four digits, for
        // example "+81 90-42-5678".
        val phone = "+81 90-${System.nanoTime() % 10000}-5678"
        answer { cb -> service.sendCode(phone, SendCodeType.PHONE, SendCodeScene.LOGIN, cb) }
        // The server records codes under the number without spaces or dashes, so "+81
        // 90-1234-5678" is looked up as "+819012345678".
        val number = phone.replace(" ", "").replace("-", "")
        val code = AccountEndpoints.lastCode(number)!!
        // The auto-login half reuses the guest's uid and token from the quick login.
        val auto = AbroadAutoLoginParams().also { it.user = User(guest.appUid, guest.appToken, LoginType.TYPE_QUICK_LOGIN) }

        val user = login(LoginBindAuthParams(auto, PhoneParams(phone, code))).getOrThrow()

        // The last request whose path ends with /account/login is the combined login just made.
        val body = JSONObject(server.requests().last { it.path.endsWith("/account/login") }.text())
        assertEquals(guest.appUid.toString(), body.getString("player_id"))
        assertEquals(guest.appToken, body.getString("pass"))
        assertEquals("0", body.getString("type"))
        // The phone is sent Base64-encoded in URL-safe form, with no padding and no line breaks.
        assertEquals(Base64.encodeToString(number.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
            body.getString("plat_player_id"))
        assertEquals(code, body.getString("plat_pass"))
        assertEquals(listOf("2", "0", "1"), listOf("plat_type", "plat_auth_type", "plat_login_mode").map(body::getString))
        assertEquals(guest.appUid, user.appUid)
        // The server's record for the phone, under the plat_type and plat_auth_type that were
        // sent, must point to the guest. This shows the bind attached to the logged-in account.
        assertEquals(guest.appUid, AccountEndpoints.uidOf(2, 0, number))
        assertTrue(user.userInfo.domesticHasBindAnyOne())
    }

    @Test
    fun fieldsThatCannotBeBuiltAndServerRefusalsFailTheLoginAndAreLogged() {
        // "12ab" cannot be used as a phone, and the login must fail with this code.
        val notAPhone = login(LoginBindAuthParams(QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN), PhoneParams("12ab", "1")))
        assertEquals(40000003, (notAPhone.exceptionOrNull() as GeneralException).errCode)
        // Auto-login params with no user set must fail with this code.
        val noUser = login(AbroadAutoLoginParams())
        assertEquals(40000005, (noUser.exceptionOrNull() as GeneralException).errCode)
        // An unknown uid with the token "nope" reaches the server, and the server's
        // ERR_TOKEN_INVALID comes back through GeneralException.errCode.
        val badToken = login(AbroadAutoLoginParams().also { it.user = User(1L, "nope", LoginType.TYPE_QUICK_LOGIN) })
        assertEquals(AccountEndpoints.ERR_TOKEN_INVALID, (badToken.exceptionOrNull() as GeneralException).errCode)
        // ShadowLog keeps every line logged under the tag, and any line with this prefix is
        // enough.
        assertTrue(ShadowLog.getLogsForTag("LoggingAuthInterceptor").any {
            it.msg.startsWith("onAuthFail login TYPE_AUTO_LOGIN: errCode=${AccountEndpoints.ERR_TOKEN_INVALID}")
        })
    }
}
