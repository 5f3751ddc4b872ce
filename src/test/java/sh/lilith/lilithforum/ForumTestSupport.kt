package sh.lilith.lilithforum

import android.app.Activity
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sh.lilith.lilithforum.activities.LilithForumMainActivity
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
    ForumManager.getInstance().apply {
        stopRefreshTimer()
        actionReceiver = null
        callback = null
        retryCount = 0
        activityRefs.clear()
        orientationMode = OrientationMode.PORTRAIT
    }
    val game = Robolectric.buildActivity(Activity::class.java).setup().get()
    LilithForum.init(game)
    return game
}

const val ROLE = 42L

fun login(appId: String = "forum-app") =
    LilithForum.login(ForumLoginParam("env1", appId, "1001", "token-1", ROLE, "en_US", false))

fun serverUrl(game: Activity): String? =
    game.getSharedPreferences(LilithForumMainActivity::class.java.name, 0).getString(ForumManager.SP_KEY_SERVER_URL, null)
