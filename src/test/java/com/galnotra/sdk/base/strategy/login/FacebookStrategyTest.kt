/*
 * Exercises the Facebook login strategy built by LoginStrategyFactory under Robolectric. It covers
 * sign-in, cancel and error, answering at once when a token's data access has expired, a friends
 * query reached through re-auth, game requests and link sharing. setUp grants INTERNET,
 * initialises SDKConfig and SDKRuntime and creates the strategy. The strategy's login callback
 * records each outcome as success, code, type, a copy of info and third_party_open_id. Tests drive
 * the strategy by calling its FacebookCallback methods directly and by reading the intents it
 * starts; Facebook's own activity never runs.
 */
package com.galnotra.sdk.base.strategy.login

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookOperationCanceledException
import com.facebook.FacebookSdk
import com.facebook.internal.NativeProtocol
import com.facebook.login.LoginResult
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.share.RemoteCallbackManager
import com.galnotra.sdk.common.constant.LoginType
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FacebookStrategyTest {
    private lateinit var activity: Activity
    private val logins = mutableListOf<List<Any?>>()
    private lateinit var strategy: BaseLoginStrategy

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET)
        SDKConfig.init(app, true)
        SDKRuntime.getInstance().init(app)
        // Facebook's own requests stay on this machine (as LilithSDK.init does with the server setting)
        FacebookSdk.setFacebookDomain("127.0.0.1")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        strategy = LoginStrategyFactory.create(activity, LoginType.TYPE_FACEBOOK_LOGIN) { success, code, type, info, extra ->
            logins.add(listOf(success, code, type, HashMap(info), extra.getString("third_party_open_id")))
        }!!
    }

    /**
     * The strategy is expected to implement FacebookCallback<LoginResult> itself, or this cast
     * throws.
     */
    @Suppress("UNCHECKED_CAST")
    private val callback get() = strategy as FacebookCallback<LoginResult>

    /**
     * The token expires an hour from now. Only the data-access expiry, the last argument, is moved
     * into the past when dataAccessExpired is true.
     */
    private fun token(dataAccessExpired: Boolean) = AccessToken("tok", "YOUR_FACEBOOK_APP_ID", "fb-user", listOf("email"),
        null, null, null, Date(System.currentTimeMillis() + 3_600_000), Date(),
        Date(System.currentTimeMillis() + if (dataAccessExpired) -1000 else 3_600_000))

    @Test
    fun loginOpensFacebookAndReportsTheAccount() {
        strategy.preLogin(mapOf("k" to "v"))
        // Idling the main looper lets the strategy start its sign-in activity before the test
        // reads the intent.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("com.facebook.FacebookActivity", shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        callback.onSuccess(LoginResult(token(false), null, setOf("email"), emptySet()))
        // On success the caller's map gains player_id set to the user id and pass set to the
        // token, and the open id is the user id.
        assertEquals(listOf(listOf(true, 0, LoginType.TYPE_FACEBOOK_LOGIN,
            mapOf("k" to "v", "player_id" to "fb-user", "pass" to "tok"), "fb-user")), logins)
    }

    @Test
    fun cancelAndErrorEndTheLogin() {
        strategy.preLogin(null)
        callback.onCancel()
        callback.onError(FacebookException("x"))
        // Cancel ends the login with code -20 and an error ends it with 10026200, each as a
        // separate report.
        assertEquals(listOf(false to -20, false to 10026200), logins.map { it[0] to it[1] })
    }

    @Test
    fun tokenWithExpiredDataAccessIsAnsweredAtOnce() {
        // The current token's data access has already expired.
        AccessToken.setCurrentAccessToken(token(true))
        var data: Bundle? = null
        // Action 5 answers before doAction returns, with the token and user id, and opens no
        // sign-in.
        strategy.doAction(5, Bundle()) { success, _, d -> if (success) data = d }
        assertEquals("tok", data!!.getString("token"))
        assertEquals("fb-user", data!!.getString("user_id"))
    }

    @Test
    fun friendsQueryAnswersTheCallerWhenSignInFails() {
        var answer: Pair<Boolean, Int>? = null
        // The friends query finds its caller through the key that registerRemoteCallback returns,
        // passed as action_callback_key.
        val key = RemoteCallbackManager.getInstance().registerRemoteCallback { s, c, _ -> answer = s to c }
        strategy.reAuthAction(1, Bundle().apply { putString("action_callback_key", key) })
        // Cancelling the re-auth sign-in answers that callback with false and -20 and records no
        // login.
        callback.onCancel()
        assertEquals(false to -20, answer)
        assertTrue(logins.isEmpty())
    }

    @Test
    fun gameRequestNeedsItsTypeAndTargets() {
        val results = mutableListOf<Boolean>()
        // Without a request type, or with a type but no target flag, action 3 fails at once and
        // starts nothing.
        strategy.doAction(3, Bundle()) { s, _, _ -> results.add(s) }
        strategy.doAction(3, Bundle().apply { putString("request_type_id", "r1") }) { s, _, _ -> results.add(s) }
        assertEquals(listOf(false, false), results)
        // With a type, target flag 1 and a description, a request dialog is started. Its params
        // carry the app_users filter and a data JSON holding req_id.
        strategy.doAction(3, Bundle().apply { putString("request_type_id", "r1"); putInt("request_target_flag", 1); putString("share_desc", "join") }) { s, _, _ -> results.add(s) }
        val args = shadowOf(activity).nextStartedActivityForResult.intent
            .getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!.getBundle("params")!!
        assertEquals("app_users", args.getString("filters"))
        assertEquals("r1", org.json.JSONObject(args.getString("data")!!).getString("req_id"))
    }
    @Test
    fun linkShareOpensTheShareDialogAndReportsItsOutcome() {
        var result: Pair<Boolean, Int>? = null
        // Action 11 with a share_url starts Facebook's share activity with that URL as the link.
        strategy.doAction(11, Bundle().apply { putString("share_url", "https://game.example/event") }) { s, c, _ -> result = s to c }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.facebook.FacebookActivity", started.intent.component!!.className)
        val args = started.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!.getBundle("params")!!
        assertEquals("https://game.example/event", args.getString("link"))
        // the dialog closed without sharing, as Facebook's activity answers it
        val canceled = NativeProtocol.createProtocolResultIntent(started.intent, null, FacebookOperationCanceledException())
        // The cancelled result goes through SDKRuntime.onActivityResult with the original request
        // code, and the share is expected to report false and -20.
        SDKRuntime.getInstance().onActivityResult(activity, started.requestCode, Activity.RESULT_CANCELED, canceled)
        assertEquals(false to -20, result)
    }
}
