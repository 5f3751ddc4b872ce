package sh.lilith.lilithforum

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.galnotra.sdk.bloc.AgreementBLoC
import com.galnotra.sdk.compliance.useragreement.internal.UserAgreementStateStore
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sh.galvadex.hgame.AppActivity
import sh.galvadex.hgame.IJavaInterface
import sh.lilith.lilithforum.activities.LilithForumMainActivity
import stubs.game.NativeGame
import stubs.server.StubServer

/** Runs the main looper (the forum's HTTP answers come back there) until the condition holds. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** A fresh forum (the managers are process singletons) on a game activity, with the server stand-in. */
fun startForum(): Activity {
    StubServer.start()
    freshForum()
    val game = Robolectric.buildActivity(Activity::class.java).setup().get()
    LilithForum.init(game)
    return game
}

const val ROLE = 42L

fun login(appId: String = "forum-app") =
    LilithForum.login(ForumLoginParam("env1", appId, "1001", "token-1", ROLE, "en_US", false))

fun serverUrl(game: Activity): String? =
    game.getSharedPreferences(LilithForumMainActivity::class.java.name, 0).getString(ForumManager.SP_KEY_SERVER_URL, null)

/** Forgets the forum's process state: its managers are singletons, and each test is a new process on a device. */
fun freshForum() {
    ForumManager.getInstance().apply {
        stopRefreshTimer()
        actionReceiver = null
        callback = null
        retryCount = 0
        activityRefs.clear()
        orientationMode = OrientationMode.PORTRAIT
    }
    RedPointManager.getInstance().hideRedPoint()
}

/** Starts the game as Android does (the player accepted the terms on an earlier run) until the SDK's start answer. */
fun startGame(): AppActivity {
    StubServer.start()
    UserAgreementStateStore.setUserAccepted(AgreementBLoC.AGREEMENT_ID, AgreementBLoC.AGREEMENT_VERSION, true)
    NativeGame.clear()
    freshForum()
    val game = Robolectric.buildActivity(AppActivity::class.java).setup().get()
    waitUntil("game start") { gameMessage("onGlobalProtocolResult") != null }
    return game
}

/** The game's callApp action, as the native game calls it. */
fun callApp(msg: String, fields: JSONObject = JSONObject()): String = IJavaInterface.invoke("callApp", fields.put("msg", msg).toString())

/** The last message of this type that reached the native game whose first fields are these; null when none. */
fun gameMessage(type: String, vararg fields: String): Array<String>? =
    NativeGame.messages().lastOrNull { m -> m[0] == type && fields.indices.all { m[it + 1] == fields[it] } }

/** The next activity of this class the game started. */
fun nextStarted(game: Activity, screen: Class<*>): Intent =
    generateSequence { shadowOf(game).nextStartedActivity }.first { it.component?.className == screen.name }
