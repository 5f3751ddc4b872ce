package sh.lilith.lilithforum

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import sh.lilith.lilithforum.activities.LilithForumMainActivity
import stubs.server.ForumEndpoints

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ForumScreenTest {
    private val events = mutableListOf<Pair<Int, String>>()
    private lateinit var game: Activity

    @After
    fun stop() = ForumManager.getInstance().stopRefreshTimer()

    /** Logs in, opens the forum as LLFShow does and starts the screen Android would start. */
    private fun open(pageUrl: String? = null, mode: OrientationMode = OrientationMode.PORTRAIT): ActivityController<LilithForumMainActivity> {
        game = startForum()
        LilithForum.setCallback { code, msg -> events += code to msg }
        login()
        waitUntil("config") { serverUrl(game) != null }
        LilithForum.show(pageUrl, "ext", mode)
        val intent = shadowOf(game).nextStartedActivity
        return Robolectric.buildActivity(LilithForumMainActivity::class.java, intent).setup()
    }

    private fun LilithForumMainActivity.page(): WebView = getWebView()

    /** The screen loads the saved server's forum with the player's parameters, portrait. */
    @Test
    fun showLoadsForumUrl() {
        val screen = open().get()
        val url = Uri.parse(shadowOf(screen.page()).lastLoadedUrl)
        assertEquals(serverUrl(game), url.toString().substringBefore("?"))
        assertEquals("42", url.getQueryParameter("role_id"))
        assertEquals("token-1", url.getQueryParameter("app_token"))
        assertEquals("env1", url.getQueryParameter("env_id"))
        assertEquals("ext", url.getQueryParameter("ext_info"))
        assertEquals("portrait", url.getQueryParameter("orientation"))
        assertEquals("0", url.getQueryParameter("switch_enable"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.requestedOrientation)
        assertTrue(events.contains(GameMessenger.CODE_OPEN to ""))
    }

    /** A token and extra info holding query characters reach the page as they were. */
    @Test
    fun parametersKeepQueryCharacters() {
        game = startForum()
        LilithForum.login(ForumLoginParam("env1", "forum-app", "1001", "dG9r+ZW4/x==", ROLE, "en_US", false))
        waitUntil("config") { serverUrl(game) != null }
        LilithForum.show(null, "tab=hot&sort=new", OrientationMode.PORTRAIT)
        val screen = Robolectric.buildActivity(LilithForumMainActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        val url = Uri.parse(shadowOf(screen.page()).lastLoadedUrl)
        assertEquals("dG9r+ZW4/x==", url.getQueryParameter("app_token"))
        assertEquals("tab=hot&sort=new", url.getQueryParameter("ext_info"))
    }

    /** A page on the saved server is loaded (its #hash kept); one elsewhere gives the server's forum. */
    @Test
    fun pageUrlOnlyOnSavedServer() {
        val onServer = open("http://127.0.0.1:1/x").get()
        assertTrue(shadowOf(onServer.page()).lastLoadedUrl.startsWith(serverUrl(game) + "?"))
        val page = serverUrl(game) + "/post/9#comments"
        LilithForum.show(page, null, OrientationMode.ROTATABLE)
        val screen = Robolectric.buildActivity(LilithForumMainActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        val url = shadowOf(screen.page()).lastLoadedUrl
        assertTrue(url, url.startsWith(serverUrl(game) + "/post/9?forum_id=1&") && url.endsWith("&switch_enable=1&orientation=portrait#comments"))
    }

    /** A failed main-frame load shows the offline page, which gets the forum's locale; back walks web history. */
    @Test
    fun fallbackPageAndBack() {
        val screen = open().get()
        val web = screen.page()
        val client = shadowOf(web).webViewClient
        client.onReceivedError(web, object : android.webkit.WebResourceRequest {
            override fun getUrl() = Uri.parse("http://x")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : android.webkit.WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        })
        assertEquals(ForumViewClient.INDEX_URL, shadowOf(web).lastLoadedUrl)
        client.onPageFinished(web, ForumViewClient.INDEX_URL)
        assertEquals("javascript:show('en_US')", shadowOf(web).lastLoadedUrl)
        assertTrue(screen.assets.open("forum/index.html").reader().readText().contains("function show("))

        shadowOf(web).setCanGoBack(true)
        screen.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(screen.isFinishing)
    }

    /** Below Android 13 the forum's receivers (screen and game) take only broadcasts sent with this app's signature
     * permission, which the app holds: its own bind result still reaches the page. */
    @Test
    fun receiversBelowAndroid13() {
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        val screen = try { open().get() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
        val permission = game.packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"
        val forum = shadowOf(game.application).registeredReceivers.filter { it.intentFilter.countActions() > 0 && it.broadcastReceiver.javaClass.name.startsWith("sh.lilith.lilithforum") }
        assertEquals(listOf(permission, permission, permission), forum.map { it.broadcastPermission })
        LilithForum.sendBindResult(game, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(screen.page()).lastEvaluatedJavascript.contains("\"func\":\"showBindAccount\",\"code\":0"))
    }

    /** A game screen that drops the receivers registered on it when it is destroyed, as Android does. */
    class GameScreen : Activity() {
        private val receivers = mutableListOf<BroadcastReceiver>()
        override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?, flags: Int): Intent? =
            super.registerReceiver(receiver, filter, flags).also { receivers += receiver!! }
        override fun onDestroy() {
            receivers.forEach { unregisterReceiver(it) }
            super.onDestroy()
        }
    }

    /** The action broadcast still opens pages after the game screen that set the forum up is destroyed and the
     * next one sets it up. */
    @Test
    fun actionBroadcastAfterGameScreenDestroyed() {
        freshForum()
        val first = Robolectric.buildActivity(GameScreen::class.java).setup()
        LilithForum.init(first.get())
        first.pause().stop().destroy()
        game = Robolectric.buildActivity(GameScreen::class.java).setup().get()
        LilithForum.init(game)
        game.sendBroadcast(Intent(game.packageName + ".lilithforum.action").putExtra("type", 1000).putExtra("url", "https://f.example/p/7"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://f.example/p/7", nextStarted(game, LilithForumMainActivity::class.java).getStringExtra("page_url"))
    }

    /** Leaving the screen logs the role in again (quick login) and reports the online time, both signed. */
    @Test
    fun leavingLogsInAndReportsOnlineTime() {
        open().pause().stop()
        waitUntil("quick login") { ForumEndpoints.isLoggedIn(ROLE) }
        waitUntil("online time") { ForumEndpoints.onlineReports().any { it.getLong("role_id") == ROLE && it.has("online_time") } }
    }
}
