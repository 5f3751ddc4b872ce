package sh.lilith.lilithforum

import android.content.Intent
import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import stubs.server.ForumEndpoints
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ForumLoginTest {
    private val events = mutableListOf<Pair<Int, String>>()

    @After
    fun stop() = ForumManager.getInstance().stopRefreshTimer()

    /** F1/F2: login loads the forum's server config, then the red-point poll finds the unread posts. */
    @Test
    fun loginLoadsConfigAndPollsRedPoint() {
        val game = startForum()
        LilithForum.setCallback { code, msg -> events += code to msg }
        ForumEndpoints.setUnread(ROLE, 3)
        login()

        waitUntil("red point") { events.contains(RedPointManager.CODE_RED_POINT to "1") }
        assertEquals(StubServer.start().url() + "/forum/forum-app", serverUrl(game))
        val sent = shadowOf(game.application).broadcastIntents.last { it.action == game.packageName + ".lilithforum.redpoint" }
        assertEquals(3, sent.getIntExtra("count", -1))
        assertEquals("polling stops once there is something to read", null, ForumManager.getInstance().refreshTimer)
    }

    /** F2: quick login (when the forum screen stops) logs the role in with a valid signature. */
    @Test
    fun quickLoginIsSigned() {
        val game = startForum()
        login("quick-app")
        waitUntil("config") { serverUrl(game) != null }
        ForumManager.getInstance().quickLogin()
        waitUntil("quick login") { ForumEndpoints.isLoggedIn(ROLE) }
    }

    /** F1: the action broadcast (type 1000) opens the page it names. */
    @Test
    fun actionBroadcastOpensPage() {
        val game = startForum()
        game.sendBroadcast(Intent(game.packageName + ".lilithforum.action").putExtra("type", 1000).putExtra("url", "https://f.example/p/7"))
        waitUntil("forum screen") { shadowOf(game).peekNextStartedActivity() != null }
        assertTrue(shadowOf(game).nextStartedActivity.getStringExtra("page_url") == "https://f.example/p/7")
    }
}
