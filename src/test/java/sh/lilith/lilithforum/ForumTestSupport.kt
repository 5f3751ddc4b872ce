package sh.lilith.lilithforum

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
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

/** The last message of this type that reached the native game whose first fields are these; null when none. */
fun gameMessage(type: String, vararg fields: String): Array<String>? =
    NativeGame.messages().lastOrNull { m -> m[0] == type && fields.indices.all { m[it + 1] == fields[it] } }

/** The next activity of this class the game started. */
fun nextStarted(game: Activity, screen: Class<*>): Intent =
    generateSequence { shadowOf(game).nextStartedActivity }.first { it.component?.className == screen.name }
