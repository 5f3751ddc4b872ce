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
import com.galnotra.sdk.base.web.SDKFullScreenWebActivity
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountScreensTest {
    private lateinit var game: Activity

    @Before
    fun setUp() {
        accountSdk()
        game = game()
    }

    private inline fun <reified A : Activity> started(): ActivityController<A> {
        val intent: Intent = shadowOf(game).nextStartedActivity
        assertEquals(A::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(A::class.java, intent).setup()
    }

    private fun code(account: String): String {
        answer { cb -> AccountServiceFactory.getInstance().sendCode(account, SendCodeType.EMAIL, SendCodeScene.LOGIN, cb) }
        return AccountEndpoints.lastCode(account)!!
    }

    private fun emailByCode(email: String) = EmailLoginParams().also { it.account = email; it.code = code(email) }

    /** Types the code the server sent into the code dialog and confirms. */
    private fun enterCode(account: String) {
        waitUntil("the code dialog") { AccountEndpoints.lastCode(account) != null && ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(AccountEndpoints.lastCode(account))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun bindEmailScreenBindsByCodeAndAnswersItsCallback() {
        val guest = runBlocking { AccountServiceFactory.getInstance().login(game, QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN)) }
        var result: CallResult<BindResult, Unit>? = null
        AccountNavigator.showBindEmail(game, { result = it })
        val screen = started<BindActivity>()
        val email = "guest${guest.appUid}@mail.example"
        screen.get().findViewById<EditText>(R.id.emailEditText).setText(email)
        screen.get().findViewById<Button>(R.id.submitButton).performClick()
        enterCode(email)
        waitUntil("the bind") { screen.get().isFinishing }
        screen.pause().stop().destroy()
        assertEquals(LoginType.TYPE_EMAIL_LOGIN, (result as CallResult.Success).value.loginType)
        assertEquals(guest.appUid, AccountEndpoints.uidOf(2, 1, email))
    }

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
        val other = runBlocking { service.login(game, emailByCode("qr${System.nanoTime()}@mail.example")) }
        val guest = runBlocking { service.login(game, QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN)) }
        val observed = Observed()
        AccountNavigator.showSwitchAccount(game, AccountNavigator.SwitchAccountOptions())
        val switch = started<SwitchAccountActivity>()
        button(switch.get(), "X").performClick()
        val qrIntent = shadowOf(switch.get()).nextStartedActivity
        val qr = Robolectric.buildActivity(QRCodeLoginActivity::class.java, qrIntent).setup()
        val web = qr.get().webView!!
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://h5.example/qrCodeModal?lang="))
        shadowOf(web).webViewClient.onPageStarted(web, shadowOf(web).lastLoadedUrl, null)
        val bridge = shadowOf(web).getJavascriptInterface(SDKFullScreenWebActivity.BRIDGE_NAME)
        bridge.javaClass.getMethod("invoke", String::class.java, String::class.java, String::class.java).invoke(
            bridge, "setQrcodeResult",
            """{"deviceToken":"${other.appToken}","appId":1,"appUid":${other.appUid},"rememberToken":true}""", null
        )
        qr.get().finish()
        qr.pause().stop().destroy()
        waitUntil("the switch") { switch.get().isFinishing }
        switch.pause().stop().destroy()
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
        assertEquals(-6, (result as CallResult.Error).errCode)
        com.galnotra.sdk.base.config.SDKConfig.configParams.h5HostUrl = ""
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
        com.galnotra.sdk.account.base.manager.UserManager.getInstance().logout()
        val observed = Observed()
        AccountNavigator.showLogin(game, AccountNavigator.LoginOptions(notifySwitchAccount = false))
        val login = started<LoginActivity>()
        login.get().findViewById<EditText>(R.id.emailEditText).setText(email)
        login.get().findViewById<EditText>(R.id.passwordEditText).setText("secret-2")
        login.get().findViewById<Button>(R.id.submitButton).performClick()
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(!login.get().isFinishing)
        login.get().findViewById<EditText>(R.id.passwordEditText).setText("secret-1")
        login.get().findViewById<Button>(R.id.submitButton).performClick()
        waitUntil("the login") { login.get().isFinishing }
        login.pause().stop().destroy()
        assertEquals(listOf("login:${registered.appUid}:TYPE_EMAIL_LOGIN"), observed.events)
        observed.remove()
    }
}
