/*
 * Runs the full game activity against StubServer and NativeGame; NativeGame keeps each message
 * sent to the game as a string array with its type at index 0. Most results arrive on other
 * threads or on posted tasks, so waitFor keeps idling the main looper and sleeping until a
 * condition holds or 15 seconds pass. started builds on waitFor and drains the activity's queue of
 * started intents until one matches. signInOnTwitterPage finishes the web sign-in step by giving
 * AuthWebActivity a callback URL and passing its result back to the activity that opened it.
 */
package com.galnotra.sdk.base.strategy.login

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.ui.AccountNavigator
import com.galnotra.sdk.account.ui.LoginActivity
import com.galnotra.sdk.base.strategy.login.twitter.AuthWebActivity
import com.galnotra.sdk.bloc.AgreementBLoC
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.compliance.useragreement.internal.UserAgreementStateStore
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import sh.galvadex.hgame.AppActivity
import sh.galvadex.hgame.IJavaInterface
import stubs.game.NativeGame
import stubs.server.AccountEndpoints
import stubs.server.StubServer

/** The game's share to friend (code 20) goes to Twitter; Twitter sign-in (code 40, SDK login screen) through the server's OAuth exchange. */
@RunWith(RobolectricTestRunner::class)
class TwitterTest {
    private lateinit var game: AppActivity
    private lateinit var screen: ActivityController<AppActivity>

    @Before
    fun setUp() {
        // FileProvider keeps its roots per authority for the process; each test has a new data dir
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        StubServer.start()
        // The agreement is recorded as accepted before the activity starts, so the start is not
        // held at the agreement screen.
        UserAgreementStateStore.setUserAccepted(AgreementBLoC.AGREEMENT_ID, AgreementBLoC.AGREEMENT_VERSION, true)
        // Clears messages that earlier tests left behind, because the checks below search the
        // whole list.
        NativeGame.clear()
        screen = Robolectric.buildActivity(AppActivity::class.java).setup()
        game = screen.get()
        // Each test begins only after the start has produced onGlobalProtocolResult.
        waitFor("the start") { NativeGame.messages().any { it[0] == "onGlobalProtocolResult" } }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is checked only after a failed condition, so a condition that already holds
        // returns at once.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("no $what")
            // idle runs the tasks posted to the main thread; the sleep gives background threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun started(activity: Activity, what: String, match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        waitFor(what) {
            // The sequence pulls started intents until null. firstOrNull stops at the first match,
            // so intents before it are consumed and lost, while intents after it stay queued for
            // later calls.
            generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull(match)?.also { found = it } != null
        }
        // found is set inside the condition lambda, so it is non-null once waitFor returns.
        return found!!
    }

    @Test
    fun gameSharesAPhotoToTwitter() {
        val twitter = ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity")
        val pm = shadowOf(game.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = twitter.packageName })
        pm.addActivityIfNotPresent(twitter)
        pm.addIntentFilterForActivity(twitter, IntentFilter(Intent.ACTION_SEND, "image/*"))
        // The known content is read back through the content URI below to prove that the URI
        // points at this file.
        val shot = File(game.filesDir, "shot.png").apply { writeText("castle pixels") }

        // Message 20 carries a JSON payload with the image path and the text for the post.
        IJavaInterface.sendMessage(20, JSONObject().put("image_file_path", shot.path).put("desc", "my castle").toString())

        val chooser = started(game, "the share") { it.action == Intent.ACTION_CHOOSER }
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(twitter, share.component)
        assertEquals("my castle", share.getStringExtra(Intent.EXTRA_TEXT))
        @Suppress("DEPRECATION")
        val image = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The authority is the app's package name followed by ".twitter_file_provider".
        assertEquals("${game.packageName}.twitter_file_provider", image.authority)
        // Reading through the content resolver shows that the FileProvider maps the URI back to
        // the written file.
        assertEquals("castle pixels", game.contentResolver.openInputStream(image)!!.reader().readText())
    }

    @Test
    fun textShareIsReportedOnceOnReturnAndAFailedOneNever() {
        val results = mutableListOf<Pair<Boolean, Int>>()
        // The factory returns a nullable strategy; the !! fails the test if Twitter has no
        // strategy.
        val strategy = LoginStrategyFactory.create(game, LoginType.TYPE_TWITTER_LOGIN, null)!!
        val share = { strategy.doAction(11, Bundle().apply { putString("share_text", "gg") }) { s, c, _ -> results.add(s to c) } }
        share() // no Twitter app: the tweet page opens in the browser
        started(game, "the tweet page") { it.action == Intent.ACTION_VIEW }
        // Two pause and resume cycles stand for returning from the browser twice; the share must
        // still report only once.
        repeat(2) { screen.pause().resume() }
        // Twitter without a text screen: nothing opens
        shadowOf(game.packageManager).installPackage(PackageInfo().apply { packageName = "com.twitter.android" })
        // The package is now installed, but no activity filter is registered, so no text screen
        // resolves.
        share()
        screen.pause().resume()
        // Exactly two entries: success with code 0 for the browser share and one failure for the
        // second call, even after extra resumes.
        assertEquals(listOf(true to 0, false to -1), results)
    }

    @Test
    fun aFailedTwitterSignInHearsNoLaterAnswers() {
        val logins = mutableListOf<Boolean>()
        // Each call creates a new strategy and calls preLogin(null); the callback records only the
        // success flag.
        val login = { LoginStrategyFactory.create(game, LoginType.TYPE_TWITTER_LOGIN) { s, _, _, _, _ -> logins.add(s) }!!.preLogin(null) }
        // With the account endpoints down, the first attempt must fail.
        AccountEndpoints.setDown(true)
        login()
        waitFor("the failure") { logins.isNotEmpty() }
        AccountEndpoints.setDown(false)
        login()
        // The second attempt reaches the Twitter auth page once the endpoints are back.
        started(game, "the auth page") { it.component?.className == AuthWebActivity::class.java.name }
        // After draining the queue, no second auth page is waiting, and logins still holds only
        // the first failure, so the failed strategy's callback did not fire for the later attempt.
        assertTrue(generateSequence { shadowOf(game).nextStartedActivity }.none { it.component?.className == AuthWebActivity::class.java.name })
        assertEquals(listOf(false), logins)
    }

    /** Signs in on the Twitter page that activity opened and hands the page's result back to it. */
    private fun signInOnTwitterPage(activity: Activity) {
        val auth = started(activity, "the auth page") { it.component?.className == AuthWebActivity::class.java.name }
        // The auth intent carries the authorize URL in extra_url, and the request token comes from
        // its oauth_token query parameter.
        val url = Uri.parse(auth.getStringExtra("extra_url"))
        assertEquals("api.twitter.com", url.host)
        val token = url.getQueryParameter("oauth_token")!!
        val page = Robolectric.buildActivity(AuthWebActivity::class.java, auth).setup().get()
        // onUrl returns true when it takes the redirect; here the redirect carries the same token
        // and the verifier v42.
        assertTrue(page.onUrl("https://game.example/twitter?oauth_token=$token&oauth_verifier=v42"))
        // Hands the page's result code and data back to the opener as the result for the auth
        // intent, as the system would on return.
        shadowOf(activity).receiveResult(auth, shadowOf(page).resultCode, shadowOf(page).resultIntent)
    }

    @Test
    fun twitterLoginFromTheGameExchangesTheTokensThroughTheServer() {
        // Message 40 asks for login type 13; the answer below must report the same type.
        IJavaInterface.sendMessage(40, """{"loginTypeValue":13,"authTypeValue":0}""")
        signInOnTwitterPage(game)

        waitFor("the sign-in") { NativeGame.messages().any { it[0] == "authorizeThirdAbroad" } }
        val answer = JSONObject(NativeGame.messages().first { it[0] == "authorizeThirdAbroad" }[1])
        assertEquals(13, answer.getInt("type"))
        // Checks the answer's format only: a player id starting with "tw" and a pass containing
        // "|_|".
        assertTrue(answer.getString("player_id").startsWith("tw"))
        assertTrue(answer.getString("pass").contains("|_|"))
    }

    @Test
    fun twitterButtonOfTheSdkLoginScreenLogsIn() {
        // notifySwitchAccount is false for this login screen.
        AccountNavigator.showLogin(game, AccountNavigator.LoginOptions(notifySwitchAccount = false))
        val intent = started(game, "the login screen") { it.component?.className == LoginActivity::class.java.name }
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        val buttons = ArrayList<View>()
        // findViewsWithText matches without regard to case; single() fails unless exactly one view
        // matches.
        login.window.decorView.findViewsWithText(buttons, "twitter", View.FIND_VIEWS_WITH_TEXT)
        buttons.single().performClick()
        signInOnTwitterPage(login)

        // The login screen finishing marks the end of the sign-in; the current user must then have
        // the Twitter login type.
        waitFor("the login") { login.isFinishing }
        assertEquals(LoginType.TYPE_TWITTER_LOGIN, AccountServiceFactory.getInstance().currentUser!!.loginType)
    }
}
