/*
 * Drives the account screens that AccountNavigator opens from a plain Activity: bind, switch, QR
 * code, login, forgotten password, profile, identify and college verification. Robolectric only
 * records started intents, so started<A>() takes the next intent from the game activity and builds
 * the screen from it by hand. Each test then fills in views, clicks and waits on the main looper
 * with waitUntil. It checks the callbacks, the events collected by Observed, the server's records
 * through AccountEndpoints and the requests the server received. setUp gives each test a new app
 * id, a new server and a signed-out user.
 */
package com.galnotra.sdk.account.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.abroad.bean.QuickOrPgsLoginParams
import com.galnotra.sdk.account.Observed
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams
import com.galnotra.sdk.account.accountSdk
import com.galnotra.sdk.account.answer
import com.galnotra.sdk.account.game
import com.galnotra.sdk.account.ui.bind.BindResult
import com.galnotra.sdk.account.ui.login.QRCodeLoginActivity
import com.galnotra.sdk.account.ui.login.QRCodeResult
import com.galnotra.sdk.account.waitUntil
import com.galnotra.sdk.base.autologin.AutoLoginUtil
import com.galnotra.sdk.base.web.SDKFullScreenWebActivity
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.LLHConfiguration
import com.galnotra.sdk.common.constant.AreaCodeType
import com.galnotra.sdk.biz.account_ui.R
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.AccountEndpoints
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountScreensTest {
    private lateinit var game: Activity
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = accountSdk()
        game = game()
    }

    /**
     * The intent is consumed, so successive calls return successive screens. If nothing was
     * started, the call throws before the class check.
     */
    private inline fun <reified A : Activity> started(): ActivityController<A> {
        val intent: Intent = shadowOf(game).nextStartedActivity
        assertEquals(A::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(A::class.java, intent).setup()
    }

    /**
     * Always sends an email-type code for the login scene, whatever the account string is.
     */
    private fun code(account: String): String {
        answer { cb -> AccountServiceFactory.getInstance().sendCode(account, SendCodeType.EMAIL, SendCodeScene.LOGIN, cb) }
        return AccountEndpoints.lastCode(account)!!
    }

    private fun emailByCode(email: String) = EmailLoginParams().also { it.account = email; it.code = code(email) }

    /** Types the code the server sent into the code dialog and confirms. */
    private fun enterCode(account: String) {
        // Sending the code and showing the dialog both happen asynchronously, so the wait requires
        // both a recorded code and a visible AlertDialog.
        waitUntil("the code dialog") { AccountEndpoints.lastCode(account) != null && ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(AccountEndpoints.lastCode(account))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun bindEmailScreenBindsByCodeAndAnswersItsCallback() {
        // The quick login makes the guest the current user, which is the account the email gets
        // bound to.
        val guest = runBlocking { AccountServiceFactory.getInstance().login(game, QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN)) }
        var result: CallResult<BindResult, Unit>? = null
        AccountNavigator.showBindEmail(game, { result = it })
        val screen = started<BindActivity>()
        val email = "guest${guest.appUid}@mail.example"
        screen.get().findViewById<EditText>(R.id.emailEditText).setText(email)
        screen.get().findViewById<Button>(R.id.submitButton).performClick()
        enterCode(email)
        // The screen finishes only once the bind has answered. After that, the result callback has
        // fired.
        waitUntil("the bind") { screen.get().isFinishing }
        screen.pause().stop().destroy()
        assertEquals(LoginType.TYPE_EMAIL_LOGIN, (result as CallResult.Success).value.loginType)
        // The server's record for this email must point to the guest's uid.
        assertEquals(guest.appUid, AccountEndpoints.uidOf(2, 1, email))
    }

    /**
     * This is a depth-first search that returns the first visible Button in tree order whose text
     * matches exactly. It throws AssertionError when none matches.
     */
    private fun button(activity: Activity, text: String): Button {
        fun find(v: android.view.View): Button? = when {
            v is Button && v.text.toString() == text && v.visibility == android.view.View.VISIBLE -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView) ?: throw AssertionError("no button $text")
    }

    @Test
    fun qrCodeFromTheSwitchScreenLogsInTheAccountThePageConfirms() {
        val service = AccountServiceFactory.getInstance()
        // The email account logs in first and the guest logs in second, so the guest is current
        // when the switch screen opens.
        val other = runBlocking { service.login(game, emailByCode("qr${System.nanoTime()}@mail.example")) }
        val guest = runBlocking { service.login(game, QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN)) }
        // Observed registers itself when created. Making it after the logins keeps their events
        // out of its list.
        val observed = Observed()
        AccountNavigator.showSwitchAccount(game, AccountNavigator.SwitchAccountOptions())
        val switch = started<SwitchAccountActivity>()
        // Clicking the button labelled "X" starts the QR page from the switch screen.
        button(switch.get(), "X").performClick()
        val qrIntent = shadowOf(switch.get()).nextStartedActivity
        val qr = Robolectric.buildActivity(QRCodeLoginActivity::class.java, qrIntent).setup()
        val web = qr.get().webView!!
        // The page URL is built on the h5HostUrl that accountSdk set.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://h5.example/qrCodeModal?lang="))
        // Robolectric's WebView loads nothing, so the page callback is fired by hand before the
        // bridge is used.
        shadowOf(web).webViewClient.onPageStarted(web, shadowOf(web).lastLoadedUrl, null)
        val bridge = shadowOf(web).getJavascriptInterface(SDKFullScreenWebActivity.BRIDGE_NAME)
        // The bridge is reached by reflection as a plain object. The test calls invoke with the
        // action name and a JSON result that carries the email account's token and uid.
        bridge.javaClass.getMethod("invoke", String::class.java, String::class.java, String::class.java).invoke(
            bridge, "setQrcodeResult",
            """{"deviceToken":"${other.appToken}","appId":1,"appUid":${other.appUid},"rememberToken":true}""", null
        )
        qr.get().finish()
        qr.pause().stop().destroy()
        waitUntil("the switch") { switch.get().isFinishing }
        switch.pause().stop().destroy()
        // The QR result must reach observers as exactly one switch event, to the email account.
        // That account then becomes current and is marked as a QR-code login.
        assertEquals(listOf("switch:${other.appUid}:${other.loginType}"), observed.events)
        assertEquals(other.appUid, service.currentUser!!.appUid)
        assertTrue(service.currentUser!!.isQrCodeLogin)
        observed.remove()
        assertTrue(guest.appUid != other.appUid)
    }

    @Test
    fun qrCodePageClosedWithoutAResultReportsTheCancel() {
        var result: CallResult<QRCodeResult, Unit>? = null
        assertTrue(AccountNavigator.showQRCodeLogin(game) { result = it })
        started<QRCodeLoginActivity>().apply { get().finish() }.pause().stop().destroy()
        // Closing the page without a result must answer the callback with -6.
        assertEquals(-6, (result as CallResult.Error).errCode)
        com.galnotra.sdk.base.config.SDKConfig.configParams.h5HostUrl = ""
        // With h5HostUrl emptied, showQRCodeLogin returns false and answers with -1 before
        // returning.
        assertTrue(!AccountNavigator.showQRCodeLogin(game) { result = it })
        assertEquals(-1, (result as CallResult.Error).errCode)
    }

    @Test
    fun loginScreenLogsInByEmailAndPasswordAndReportsTheLogin() {
        val email = "pw${System.nanoTime()}@mail.example"
        val registered = runBlocking { AccountServiceFactory.getInstance().login(game, emailByCode(email)) }
        answer<com.galnotra.sdk.account.abroad.bean.PassResult, Unit> { cb ->
            com.galnotra.sdk.account.abroad.Lilith0UIAbroad.setPwd(game, com.galnotra.sdk.account.abroad.bean.PassParams(email, code(email), "secret-1"), cb)
        }
        // Logging out here means the login screen starts with no current user. Observed is created
        // after that, so only the screen's login is recorded.
        com.galnotra.sdk.account.base.manager.UserManager.getInstance().logout()
        val observed = Observed()
        AccountNavigator.showLogin(game, AccountNavigator.LoginOptions(notifySwitchAccount = false))
        val login = started<LoginActivity>()
        login.get().findViewById<EditText>(R.id.emailEditText).setText(email)
        login.get().findViewById<EditText>(R.id.passwordEditText).setText("secret-2")
        login.get().findViewById<Button>(R.id.submitButton).performClick()
        // A wrong password shows a toast and leaves the screen open, which lets the test retry on
        // the same screen.
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(!login.get().isFinishing)
        login.get().findViewById<EditText>(R.id.passwordEditText).setText("secret-1")
        login.get().findViewById<Button>(R.id.submitButton).performClick()
        waitUntil("the login") { login.get().isFinishing }
        login.pause().stop().destroy()
        // With notifySwitchAccount = false, the success must reach observers as a single login
        // event.
        assertEquals(listOf("login:${registered.appUid}:TYPE_EMAIL_LOGIN"), observed.events)
        observed.remove()
    }

    /**
     * Button extends TextView, so button labels are collected too. Texts are returned in tree
     * order.
     */
    private fun texts(activity: Activity): List<String> {
        val found = mutableListOf<String>()
        fun walk(v: android.view.View) {
            if (v is android.widget.TextView) found += v.text.toString()
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return found
    }

    @Test
    fun bindScreensHandAGuestToTheSwitchScreenAfterAWarningOrBindAPhoneByCode() {
        val guest = runBlocking { AccountServiceFactory.getInstance().login(game, QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN)) }
        AccountNavigator.showBind(game, false)
        val bind = started<BindActivity>()
        // The switch button shows a warning dialog first. Its positive button starts
        // SwitchAccountActivity from the bind screen, not from the game.
        bind.get().findViewById<Button>(R.id.switchAccountButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(SwitchAccountActivity::class.java.name, shadowOf(bind.get()).nextStartedActivity.component!!.className)

        var bound: CallResult<BindResult, Unit>? = null
        AccountNavigator.showBindPhone(game, { bound = it })
        val screen = started<BindPhoneActivity>()
        // The number comes from the guest's uid; uid 1001 gives "+81801001". The server records
        // the code under the same string.
        val number = "+8180${guest.appUid}"
        screen.get().findViewById<EditText>(R.id.accountEditText).setText(number)
        screen.get().findViewById<Button>(R.id.sendCodeButton).performClick()
        // Sending the code is asynchronous, so the test waits until the server records it before
        // typing it in.
        waitUntil("the code") { AccountEndpoints.lastCode(number) != null }
        screen.get().findViewById<EditText>(R.id.codeEditText).setText(AccountEndpoints.lastCode(number))
        screen.get().findViewById<Button>(R.id.submitButton).performClick()
        waitUntil("the bind") { screen.get().isFinishing }
        screen.pause().stop().destroy()
        assertTrue(bound!!.isSuccess())
        // The server's record for the phone must point to the guest.
        assertEquals(guest.appUid, AccountEndpoints.uidOf(2, 0, number))
    }

    @Test
    fun forgottenPasswordIsResetOnItsScreenByTheCodeSentToTheEmail() {
        val email = "fp${System.nanoTime()}@mail.example"
        val user = runBlocking { AccountServiceFactory.getInstance().login(game, emailByCode(email)) }
        // The registration code is kept so the wait below can tell when the screen's new code has
        // been recorded.
        val firstCode = AccountEndpoints.lastCode(email)
        // The email passed here must appear in the account field when the screen opens.
        AccountNavigator.showForgetPassword(game, email)
        val screen = started<ForgetPasswordActivity>()
        assertEquals(email, screen.get().findViewById<EditText>(R.id.accountEditText).text.toString())
        screen.get().findViewById<Button>(R.id.sendCodeButton).performClick()
        waitUntil("a new code") { AccountEndpoints.lastCode(email) != firstCode }
        screen.get().findViewById<EditText>(R.id.codeEditText).setText(AccountEndpoints.lastCode(email))
        screen.get().findViewById<EditText>(R.id.passwordEditText).setText("new-secret")
        screen.get().findViewById<Button>(R.id.submitButton).performClick()
        waitUntil("the reset") { screen.get().isFinishing }
        // The new password must log in to the same uid.
        val again = runBlocking { AccountServiceFactory.getInstance().login(game, EmailLoginParams().also { it.account = email; it.password = "new-secret" }) }
        assertEquals(user.appUid, again.appUid)
    }

    @Test
    fun profileShowsTheAccountLooksUpRememberedAccountsForgetsOneAndSendsDeletionToCustomerService() {
        val email = "pr${System.nanoTime()}@mail.example"
        val guest = runBlocking { AccountServiceFactory.getInstance().login(game, QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN)) }
        val user = runBlocking { AccountServiceFactory.getInstance().login(game, emailByCode(email)) }
        // LilithPSP is initialised before the profile opens. The delete button then starts
        // LilithPSPMainActivity from the game activity, with close_account in its URL extra.
        sh.lilith.lilithpsp.LilithPSP.init(game, false)
        AccountNavigator.showProfile(game)
        val profile = started<ProfileActivity>()
        // The account label reads as the name, or the uid when there is no name, followed by the
        // login type in brackets.
        assertTrue(texts(profile.get()).contains("${user.name ?: user.appUid} (TYPE_EMAIL_LOGIN)"))
        assertTrue(texts(profile.get()).any { it.startsWith("TYPE_EMAIL_LOGIN") && it.contains(email) })
        button(profile.get(), profile.get().getString(R.string.lilith_sdk_delete_account)).performClick()
        val page = shadowOf(game).nextStartedActivity
        assertEquals(sh.lilith.lilithpsp.activities.LilithPSPMainActivity::class.java.name, page.component!!.className)
        assertTrue(page.getStringExtra(sh.lilith.lilithpsp.activities.LilithPSPMainActivity.EXTRA_URL)!!.contains("ext_info=close_account"))

        // newest first (the list of an app id with no entry yet is the last one used in this process)
        assertEquals(listOf(user.appUid, guest.appUid), AutoLoginUtil.getReversedAutoLoginUsers().map { it.appUid }.take(2))
        // Requests made before this point are skipped, so only the lookups made by the local
        // accounts screen are checked.
        val seen = server.requests().size
        AccountNavigator.showLocalAccounts(game)
        val local = started<ProfileActivity>()
        waitUntil("the account lookups") {
            // Each lookup sends the account's uid in the app_uid form field.
            server.requests().drop(seen).filter { it.path.endsWith("/account/user") }.map { it.form()["app_uid"] }
                .containsAll(listOf(user.appUid.toString(), guest.appUid.toString()))
        }
        // rows newest first: the email account, then the guest; the guest is forgotten
        val forget = ArrayList<android.view.View>()
        local.get().window.decorView.findViewsWithText(forget, local.get().getString(R.string.lilith_sdk_forget_account), android.view.View.FIND_VIEWS_WITH_TEXT)
        // Index 1 is the second forget button, which is the guest's row.
        forget[1].performClick()
        // The remembered list is filtered to these two uids because it can hold entries from
        // earlier tests in the process. Only the email account must remain.
        assertEquals(listOf(user.appUid), AutoLoginUtil.getReversedAutoLoginUsers().map { it.appUid }.filter { it == user.appUid || it == guest.appUid })
        assertTrue("${guest.name ?: guest.appUid} (TYPE_QUICK_LOGIN)" !in texts(local.get()))
    }

    @Test
    fun identifyPagesOpenByTheirActionsAndCollegeVerificationAnswersItsCaller() {
        AccountNavigator.showIdentify(game)
        val identify = shadowOf(game).nextStartedActivity
        // The intent is resolved through the package manager instead of being read from a
        // component, and it must resolve to IdentifyActivity.
        assertEquals(IdentifyActivity::class.java.name, game.packageManager.resolveActivity(identify, 0)!!.activityInfo.name)
        val page = Robolectric.buildActivity(IdentifyActivity::class.java, identify).setup()
        assertEquals("https://h5.example/identity", shadowOf(page.get().webView).lastLoadedUrl)

        // SDKConfig is process-wide, so the finally block puts back a default configuration and
        // the Vietnam area cannot leak into later tests.
        SDKConfig.initConfiguration(LLHConfiguration().also { it.areaCodeType = AreaCodeType.TYPE_VIETNAM })
        try {
            runBlocking { AccountServiceFactory.getInstance().login(game, QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN)) }
            AccountNavigator.showIdentify(game, showBack = true, showSwitch = false)
            val vietnam = shadowOf(game).nextStartedActivity
            // With the Vietnam area code, the intent must use this action, and its page URL must
            // carry showSwitchAccount=0 and showBack=1, taken from the showSwitch and showBack
            // arguments.
            assertEquals("com.galnotra.sdk.action.identify.vietnam", vietnam.action)
            val vietnamPage = Robolectric.buildActivity(IdentifyActivity::class.java, vietnam).setup()
            assertTrue(shadowOf(vietnamPage.get().webView).lastLoadedUrl.startsWith("https://h5.example/identity?showSwitchAccount=0&showBack=1&lang="))
        } finally {
            SDKConfig.initConfiguration(LLHConfiguration())
        }

        val answers = mutableListOf<Pair<Boolean, Int>>()
        AccountNavigator.showCollegeVerification(game) { ok, code, _ -> answers += ok to code }
        val college = started<CollegeVerificationActivity>()
        val web = college.get().webView!!
        assertEquals("https://h5.example/collegeVerification", shadowOf(web).lastLoadedUrl)
        // The page start is fired by hand, as on the QR page, before the bridge is called.
        shadowOf(web).webViewClient.onPageStarted(web, shadowOf(web).lastLoadedUrl, null)
        (shadowOf(web).getJavascriptInterface(SDKFullScreenWebActivity.BRIDGE_NAME) as SDKFullScreenWebActivity.Bridge)
            .invoke("setVerifyResult", """{"success":false,"code":42}""", null)
        college.get().finish()
        college.pause().stop().destroy()
        // A given URL is loaded exactly as passed. Closing that page without a result must answer
        // with ERR_CANCELLED.
        AccountNavigator.showCollegeVerification(game, "https://h5.example/college?school=1") { ok, code, _ -> answers += ok to code }
        val given = started<CollegeVerificationActivity>()
        assertEquals("https://h5.example/college?school=1", shadowOf(given.get().webView).lastLoadedUrl)
        given.get().finish()
        given.pause().stop().destroy()
        // The answers arrive in the order the pages closed.
        assertEquals(listOf(false to 42, false to CollegeVerificationActivity.ERR_CANCELLED), answers)
    }
}
