/*
 * Checks how the SDK's silent login treats remembered accounts, running under Robolectric against
 * a stub account server. Each test starts the SDK and a game activity in setUp and records login
 * outcomes through Observed. The login helper signs in and then logs out at once, so only the
 * remembered record is left for AccountNavigator.showAutoLogin to use. rememberWithOldToken can
 * then swap in a stale token. Tests look for either a login event or a started
 * SwitchAccountActivity. The last test checks failure sorting and picker order directly.
 */
package com.galnotra.sdk.account.ui.login

import android.app.Activity
import android.app.Application
import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.Observed
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams
import com.galnotra.sdk.account.abroad.bean.QuickOrPgsLoginParams
import com.galnotra.sdk.account.accountSdk
import com.galnotra.sdk.account.answer
import com.galnotra.sdk.account.base.manager.UserManager
import com.galnotra.sdk.account.game
import com.galnotra.sdk.account.ui.AccountNavigator
import com.galnotra.sdk.account.ui.SwitchAccountActivity
import com.galnotra.sdk.account.ui.resolvePickerUsers
import com.galnotra.sdk.account.waitUntil
import com.galnotra.sdk.base.autologin.AutoLoginUtil
import com.galnotra.sdk.base.model.AutoLoginUser
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.common.constant.SendCodeScene
import com.galnotra.sdk.common.constant.SendCodeType
import com.galnotra.sdk.core.async.GeneralException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.AccountEndpoints
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SilentLoginTest {
    private lateinit var game: Activity
    /**
     * Collects login outcomes as strings such as "login:<appUid>:<login type>", which the tests
     * compare literally.
     */
    private lateinit var observed: Observed

    @Before
    fun setUp() {
        accountSdk()
        game = game()
        observed = Observed()
    }

    @After
    fun tearDown() {
        observed.remove()
        // Brings the stub server back up, so a test that took it down does not leave the next test
        // with an unreachable server.
        AccountEndpoints.setDown(false)
    }

    /**
     * Returns the logged-in User, then logs out. The auto-login tests depend on that account
     * staying remembered while no session is active.
     */
    private fun login(params: com.galnotra.sdk.account.interfaces.bean.IAccountParams) =
        runBlocking { AccountServiceFactory.getInstance().login(game, params) }.also { UserManager.getInstance().logout() }

    /** A remembered account whose token the server no longer takes. */
    private fun rememberWithOldToken(user: User) =
        AutoLoginUtil.putAutoLoginUser(AutoLoginUser(user.appUid, "old-token", user.loginType, user.name, 1L))

    /**
     * Robolectric hands out each started intent only once. Calling this a second time therefore
     * sees the next intent, not the same one.
     */
    private fun switchScreen() = shadowOf(game).nextStartedActivity?.takeIf { it.component?.className == SwitchAccountActivity::class.java.name }

    @Test
    fun rememberedAccountLogsInAgainAndAGuestWithAnOldTokenFallsBackToTheDevicesGuestLogin() {
        val guest = login(QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN))
        AccountNavigator.showAutoLogin(game)
        // With the real token still stored, the first silent login should succeed and produce
        // exactly one event.
        waitUntil("the auto login") { observed.events.isNotEmpty() }
        assertEquals("login:${guest.appUid}:TYPE_QUICK_LOGIN", observed.events.single())

        UserManager.getInstance().logout()
        // Now the same guest is remembered with a token the server rejects.
        rememberWithOldToken(guest)
        AccountNavigator.showAutoLogin(game)
        // A guest with a bad token is expected to fall back to the device's guest login. That
        // gives a second event for the same appUid, a newly stored token and no switch screen.
        waitUntil("the fallback login") { observed.events.size == 2 }
        assertEquals("login:${guest.appUid}:TYPE_QUICK_LOGIN", observed.events[1])
        assertTrue(AutoLoginUtil.getAutoLoginUser(guest.appUid)!!.appToken != "old-token")
        assertNull(switchScreen())
    }

    @Test
    fun emailAccountWithAnOldTokenGoesToTheSwitchScreen() {
        // A nanoTime-based address keeps each run's account and code separate on the stub server.
        val email = "s${System.nanoTime()}@mail.example"
        // answer waits for sendCode's callback, so lastCode can then read the code the stub
        // recorded for this address.
        answer { cb -> AccountServiceFactory.getInstance().sendCode(email, SendCodeType.EMAIL, SendCodeScene.LOGIN, cb) }
        val user = login(EmailLoginParams().also { it.account = email; it.code = AccountEndpoints.lastCode(email) })
        rememberWithOldToken(user)
        AccountNavigator.showAutoLogin(game)
        // An email account has no device login to fall back on, so a rejected token should open
        // the switch screen and report no login.
        waitUntil("the switch screen") { switchScreenStarted() }
        assertTrue(observed.events.isEmpty())
    }

    /**
     * Caches the first switch-screen intent. waitUntil polls switchScreenStarted many times, and
     * each poll would otherwise consume an intent.
     */
    private var started: android.content.Intent? = null

    private fun switchScreenStarted(): Boolean {
        started = started ?: switchScreen()
        return started != null
    }

    @Test
    fun unreachableServerOffersTheSwitchScreenWithTheFailedAccountFirst() {
        val guest = login(QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN))
        // With the server down, the silent login fails without any token verdict.
        AccountEndpoints.setDown(true)
        AccountNavigator.showAutoLogin(game)
        waitUntil("the switch screen") { switchScreenStarted() }
        // Each default passed to getLongExtra and getBooleanExtra is the opposite of the expected
        // value. A missing extra therefore fails the assert instead of passing by accident.
        assertEquals(guest.appUid, started!!.getLongExtra("failedAppUid", 0))
        assertFalse(started!!.getBooleanExtra("notifySwitchAccount", true))
        assertTrue(started!!.getBooleanExtra("reLogin", false))
        assertTrue(observed.events.isEmpty())
    }

    @Test
    fun aLoginCancelledByANewerRequestOrByItsCallerReportsNothing() {
        val events = CopyOnWriteArrayList<String>()
        // The Unconfined dispatcher runs each launched login on the calling thread until its first
        // suspension. Every callback just appends its own label.
        val login = Login(game, CoroutineScope(Dispatchers.Unconfined), { _, _ -> events += "success" }, { _, _, _ -> events += "fail" },
            { _, _ -> events += "cancel" }, { _, _ -> events += "switch" }, onAuthFail = { _, _ -> events += "authFail" })
        login.whenRequestFail { _, _ -> events += "requestFail" }
        // The third-party login and the first quick login are each left pending, then replaced by
        // a newer request.
        login.loginThirdParty(LoginType.TYPE_FACEBOOK_LOGIN) // waits for the sign-in
        login.login(QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN)) // waits for the server
        login.login(QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN))
        // Waits for the first outcome from any of the three requests.
        waitUntil("the last login") { events.isNotEmpty() }
        val saved = AutoLoginUser(1, "t", LoginType.TYPE_QUICK_LOGIN, null, 0)
        // The auto-login is launched and cancelled straight away by its caller. It must add
        // nothing to events.
        runBlocking { launch(Dispatchers.Unconfined) { login.loginWithAutoLoginUser(saved, showLoading = false) }.cancel() }
        // Exactly one "success" means that only the last login reported, and neither the
        // superseded requests nor the cancelled one did.
        assertEquals(listOf("success"), events)
    }

    @Test
    fun failuresAreSortedAndThePickerPutsTheFailedAccountFirst() {
        // Both 503 and 30990001 count as an unavailable environment, 11025 as an invalid token and
        // 403 as a rejected auth. Any exception that is not a GeneralException falls to
        // ACCOUNT_UNAVAILABLE.
        assertEquals(LoginFailureCategory.ENVIRONMENT_UNAVAILABLE, LoginFailureCategory.of(GeneralException(503, "")))
        assertEquals(LoginFailureCategory.ENVIRONMENT_UNAVAILABLE, LoginFailureCategory.of(GeneralException(30990001, "")))
        assertEquals(LoginFailureCategory.TOKEN_INVALID, LoginFailureCategory.of(GeneralException(11025, "")))
        assertEquals(LoginFailureCategory.AUTH_REJECTED, LoginFailureCategory.of(GeneralException(403, "")))
        assertEquals(LoginFailureCategory.ACCOUNT_UNAVAILABLE, LoginFailureCategory.of(IllegalStateException()))

        val a = AutoLoginUser(1, "t", LoginType.TYPE_QUICK_LOGIN, null, 0)
        val b = AutoLoginUser(2, "t", LoginType.TYPE_EMAIL_LOGIN, null, 0)
        val c = AutoLoginUser(3, "t", LoginType.TYPE_FACEBOOK_LOGIN, null, 0)
        // With 3 as the last argument, the account whose appUid is 3 moves to the front and the
        // rest keep their order. A single account with 1 comes back as itself, and with 0 the
        // result is null.
        assertEquals(listOf(c, a, b), resolvePickerUsers(listOf(a, b, c), null, 3))
        assertEquals(listOf(a), resolvePickerUsers(listOf(a), null, 1))
        assertNull(resolvePickerUsers(listOf(a), null, 0))
        assertEquals(listOf(b, c), resolvePickerUsers(listOf(a, b, c), User(1, "t", LoginType.TYPE_QUICK_LOGIN), 0))
        val expired = User(1, "t", LoginType.TYPE_QUICK_LOGIN).also { it.isTokenInvalid = true }
        assertEquals(listOf(a, b, c), resolvePickerUsers(listOf(a, b, c), expired, 0))
    }
}
