/*
 * Runs the account features the way the game's activity runs them. GameApp.sendMessage sends
 * numbered native messages, and the test reads the replies that NativeGame.messages records, each
 * an array whose first element is the reply type. start() must run first in every test, because it
 * sets the shared `game` controller that the other helpers read. Each helper waits on the main
 * looper through waitUntil, so a missing reply fails the test after the timeout instead of
 * hanging.
 */
package com.galnotra.sdk.account

import android.content.Intent
import android.view.View
import android.widget.Button
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams
import com.galnotra.sdk.account.ui.BindActivity
import com.galnotra.sdk.account.ui.SwitchAccountActivity
import com.galnotra.sdk.biz.account_ui.R
import com.galnotra.sdk.common.constant.LoginType
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import sh.galvadex.hgame.AppActivity
import stubs.game.NativeGame
import stubs.server.AccountEndpoints
import testsupport.GameApp

/** The account jobs as the game runs them: its native messages, and what reaches it. */
@RunWith(RobolectricTestRunner::class)
class GameAccountTest {
    /**
     * This is set only by start(). Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var game: ActivityController<AppActivity>

    private fun start() {
        game = GameApp.startAgreed().controller
    }

    /** The n-th message of this type that reached the game (waiting for it). */
    private fun message(type: String, n: Int = 1): List<String> {
        // The filter runs again on each poll, so replies that arrive while waiting are counted. n
        // is 1-based: with n = 2 the wait lasts until two "login" replies exist, and the second is
        // returned without its type element.
        var found: List<Array<String>> = emptyList()
        waitUntil("$n $type message(s)") { found = NativeGame.messages().filter { it[0] == type }; found.size >= n }
        return found[n - 1].drop(1)
    }

    /** The game's login (code 1), after the one the SDK starts itself once the terms are accepted. */
    private fun login(): Long {
        // The SDK's own login reply must arrive first, or the second "login" reply awaited below
        // could be that one.
        message("login")
        GameApp.sendMessage(1)
        // The reply is expected to carry the status and then the uid, in that order.
        val (status, uid) = message("login", 2)
        assertEquals("success", status)
        return uid.toLong()
    }

    /** The next activity the game's activity started (waiting for it). */
    private fun started(): Intent {
        // peek leaves the intent in place during the wait, and nextStartedActivity then removes
        // it, so the next call sees the following screen.
        waitUntil("a screen") { shadowOf(game.get()).peekNextStartedActivity() != null }
        return shadowOf(game.get()).nextStartedActivity
    }

    private fun emailCode(email: String): String {
        // The earlier sendEmailCode replies are counted so the wait targets the reply to this
        // request. With one earlier reply it waits for the second.
        val before = NativeGame.messages().count { it[0] == "sendEmailCode" }
        GameApp.sendMessage(39, email, "0")
        // An empty first field is what a successful send answers here.
        assertEquals("", message("sendEmailCode", before + 1)[0])
        // The !! fails the test if the server recorded no code for this address.
        return AccountEndpoints.lastCode(email)!!
    }

    @Test
    fun authorizationAndAccountRefusalsReachTheGame() {
        start()
        val guest = login()
        val email = "g$guest@mail.example"
        // The email bind is sent as JSON holding the address and a fresh code. The reply must be
        // "{}".
        GameApp.sendMessage(43, JSONObject().put("email", email).put("code", emailCode(email)).toString())
        assertEquals("{}", message("bindEmail")[0])
        // The guest's uid with the token "stale" must come back with ERR_TOKEN_INVALID in the
        // loginOrRegister reply.
        GameApp.sendMessage(41, JSONObject().put("appUid", guest).put("appToken", "stale").toString())
        assertEquals(AccountEndpoints.ERR_TOKEN_INVALID, JSONObject(message("loginOrRegister")[0]).getInt("errCode"))

        // another account binding the guest's email is refused with the owner's ids
        val other = runBlocking {
            // The second account logs in by email on "o" plus the guest's address, with its own
            // code.
            AccountServiceFactory.getInstance().login(game.get(), EmailLoginParams().also { it.account = "o$email"; it.code = emailCode("o$email") })
        }
        // The guest's email is bound again, this time after the second login. The refusal below
        // names the guest as the owner.
        GameApp.sendMessage(43, JSONObject().put("email", email).put("code", emailCode(email)).toString())
        val refused = JSONObject(message("bindEmail", 2)[0])
        assertEquals(AccountEndpoints.ERR_BOUND_ELSEWHERE, refused.getInt("errCode"))
        assertEquals(guest.toString(), refused.getString("appUid"))
        // The lilithId must be positive, and the two accounts must have different uids.
        assertTrue(refused.getString("lilithId").toLong() > 0 && other.appUid != guest)

        // An empty phone number must come back with ERR_MISSING_FIELD, as text, in the
        // sendPhoneCode reply.
        GameApp.sendMessage(38, "", "0")
        assertEquals(AccountEndpoints.ERR_MISSING_FIELD.toString(), message("sendPhoneCode")[0])
        // A loginTypeValue of 4 must be answered with ThirdPartyAuth.ERR_UNSUPPORTED.
        GameApp.sendMessage(40, """{"loginTypeValue":4,"authTypeValue":0}""")
        assertEquals(ThirdPartyAuth.ERR_UNSUPPORTED, JSONObject(message("authorizeThirdAbroad")[0]).getInt("errCode"))
        // A loginTypeValue of 3 must start FacebookActivity for a result. Each poll removes the
        // started-for-result entry it reads.
        GameApp.sendMessage(40, """{"loginTypeValue":3,"authTypeValue":0}""")
        waitUntil("the Facebook sign-in") {
            shadowOf(game.get()).nextStartedActivityForResult?.intent?.component?.className == "com.facebook.FacebookActivity"
        }
    }

    @Test
    fun switchScreenFromTheGameSwitchesToTheChosenAccountAndBindScreensOpen() {
        start()
        val guest = login()
        val email = "sw$guest@mail.example"
        // After the email login, the email account is the current user and the guest stays
        // remembered, so the switch screen has both to offer.
        runBlocking { AccountServiceFactory.getInstance().login(game.get(), EmailLoginParams().also { it.account = email; it.code = emailCode(email) }) }
        // This message must open SwitchAccountActivity. Robolectric only records the intent, so
        // the screen is built from it by hand.
        GameApp.sendMessage(45)
        val intent = started()
        assertEquals(SwitchAccountActivity::class.java.name, intent.component!!.className)
        val switch = Robolectric.buildActivity(SwitchAccountActivity::class.java, intent).setup()
        val found = ArrayList<View>()
        // findViewsWithText matches every view with the new_login text. last { it is Button }
        // takes the final Button among them.
        switch.get().window.decorView.findViewsWithText(found, switch.get().getString(R.string.lilith_sdk_new_login), View.FIND_VIEWS_WITH_TEXT)
        (found.last { it is Button } as Button).performClick()
        // The click finishes the screen asynchronously, so the test waits before taking it through
        // its remaining lifecycle.
        waitUntil("the switch") { switch.get().isFinishing }
        switch.pause().stop().destroy()
        // Only the first two fields, status and uid, are checked. The switch must land on the
        // guest, and the current user must then be that guest.
        assertEquals(listOf("success", guest.toString()), message("switch").take(2))
        assertEquals(guest, AccountServiceFactory.getInstance().currentUser!!.appUid)

        // This message must open BindActivity.
        GameApp.sendMessage(6)
        assertEquals(BindActivity::class.java.name, started().component!!.className)
        // the VIP page of a guest without a pass account asks for an email bind first
        GameApp.sendMessage(36, JSONObject().put("game_role_id", "r1").put("game_role_name", "n").put("game_server_id", "1")
            .put("game_channel", "gp").put("game_region", "jp").toString())
        // The VIP message with role JSON must open BindActivity with the email login type in its
        // "loginType" extra.
        val bindEmail = started()
        assertEquals(BindActivity::class.java.name, bindEmail.component!!.className)
        assertEquals(LoginType.TYPE_EMAIL_LOGIN, bindEmail.getSerializableExtra("loginType"))
    }
}
