package sh.lilith.lilithforum

import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sh.galvadex.hgame.AppActivity
import sh.lilith.lilithforum.activities.LilithForumMainActivity
import stubs.server.ForumEndpoints
import stubs.server.StubServer
import testsupport.GameApp

/** The forum as the game runs it: set up by gotoInit at start, driven by the LLF* callApp actions. */
@RunWith(RobolectricTestRunner::class)
class ForumGameTest {
    private lateinit var game: AppActivity

    @Before
    fun start() {
        freshForum()
        game = GameApp.startAgreed().activity
        GameApp.callApp("LLFSetCallback", "")
    }

    @After
    fun stop() = ForumManager.getInstance().stopRefreshTimer()

    private fun loggedIn(role: Long) {
        GameApp.callApp("LLFLogin", "\"env_id\":\"env1\",\"app_id\":\"game-app\",\"app_uid\":\"1001\",\"app_token\":\"token-1\",\"role_id\":$role,\"locale\":\"en_US\"")
        waitUntil("config") { serverUrl(game) != null }
    }

    /** The forum screen the game's last LLFShow / LLFShowPage started, as Android starts it. */
    private fun screen() = Robolectric.buildActivity(LilithForumMainActivity::class.java,
        nextStarted(game, LilithForumMainActivity::class.java)).setup()

    private fun awaitCallback(vararg fields: String) = waitUntil("LLFCallback ${fields.toList()}") { gameMessage("LLFCallback", *fields) != null }

    /** LLFLogin loads the forum's server config; the red-point poll finds unread posts and tells the game. */
    @Test
    fun loginAndRedPoint() {
        ForumEndpoints.setUnread(7, 3)
        loggedIn(7)
        assertEquals(StubServer.start().url() + "/forum/game-app", serverUrl(game))
        awaitCallback("4", "1")
        val sent = shadowOf(game.application).broadcastIntents.last { it.action == game.packageName + ".lilithforum.redpoint" }
        assertEquals(3, sent.getIntExtra("count", -1))
        assertNull("polling stops once there is something to read", ForumManager.getInstance().refreshTimer)
    }

    /** LLFShowPage opens a page of the forum server; a page message reaches the game, which hides the forum;
     * LLFShow opens the forum and LLFHide closes it, and the game hears it closed. */
    @Test
    fun showPageAndGameMessage() {
        loggedIn(8)
        GameApp.callApp("LLFShowPage", "\"page_url\":\"${serverUrl(game)}/post/3\"")
        val page = screen().get()
        assertTrue(shadowOf(page.webView).lastLoadedUrl.startsWith(serverUrl(game) + "/post/3?forum_id=1&"))
        awaitCallback("1")
        page.forumBridge.sendGameMsg("{\"msg\":{\"goto\":\"shop\"}}")
        awaitCallback("5", "{\"goto\":\"shop\"}")
        assertTrue("code 5 hides the forum", page.isFinishing)

        GameApp.callApp("LLFShow", "")
        val forum = screen()
        GameApp.callApp("LLFHide", "")
        assertTrue(forum.get().isFinishing)
        forum.pause().stop().destroy()
        awaitCallback("2")
    }

    /** The page asks the game to bind the account (LLFCallback 3); LLFSendBindResult answers the page. */
    @Test
    fun bindAccount() {
        loggedIn(9)
        GameApp.callApp("LLFShow", "")
        val page = screen().get()
        page.forumBridge.showBindAccount("{}")
        awaitCallback("3")
        GameApp.callApp("LLFSendBindResult", "\"result\":true")
        waitUntil("bind answer") { shadowOf(page.webView).lastEvaluatedJavascript?.contains("\"func\":\"showBindAccount\"") == true }
        assertTrue(shadowOf(page.webView).lastEvaluatedJavascript.contains("\"code\":0"))
    }

    /** The action broadcast, registered when the game started, opens the page it names. */
    @Test
    fun actionBroadcastOpensPage() {
        game.sendBroadcast(Intent(game.packageName + ".lilithforum.action").putExtra("type", 1000).putExtra("url", "https://f.example/p/7"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://f.example/p/7", nextStarted(game, LilithForumMainActivity::class.java).getStringExtra("page_url"))
    }
}
