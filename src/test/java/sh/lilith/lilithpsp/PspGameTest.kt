package sh.lilith.lilithpsp

import android.net.Uri
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sh.lilith.lilithforum.gameMessage
import sh.lilith.lilithforum.nextStarted
import sh.lilith.lilithforum.waitUntil
import sh.lilith.lilithpsp.activities.LilithPSPMainActivity
import sh.lilith.lilithpsp.common.LilithPSPInternal
import stubs.server.CommonEndpoints
import stubs.server.ForumEndpoints
import testsupport.GameApp

/** Customer service as the game runs it: the SDK reaches the PSP module it loaded, the page drives the log upload. */
@RunWith(RobolectricTestRunner::class)
class PspGameTest {

    @After
    fun productionServer() {
        GameApp.callApp("setCustomerServiceDebug", "\"isDebug\":\"0\"")
    }

    /** The game sets customer service up (debug: the test server), hears of a new message
     * (conversation_notify 1) and opens the page; the page has the player's logs zipped and uploaded, and the PSP server hears the upload. */
    @Test
    fun customerServiceThroughTheGame() {
        val game = GameApp.startAgreed().activity
        GameApp.callApp("setCustomerServiceDebug", "\"isDebug\":\"1\"")
        GameApp.callApp("setUpCustomerService", "\"pspAppId\":\"psp-9\",\"bbxRegion\":\"jp\"")
        ForumEndpoints.setPspUnread("psp-9", LilithPSPInternal.getInstance().uid, 1)
        LilithPSP.startRedPointTimer()
        waitUntil("new message") { gameMessage("conversation_notify", "1") != null }

        GameApp.callApp("showCustomerServicePage", "\"exInfo\":\"{}\"")
        val intent = nextStarted(game, LilithPSPMainActivity::class.java)
        val url = Uri.parse(intent.getStringExtra(LilithPSPMainActivity.EXTRA_URL))
        assertEquals("psp-9", url.getQueryParameter("app_id"))
        assertEquals("jp", url.getQueryParameter("region"))
        assertEquals("debug uses the PSP test server", "psp-test.example", url.host)

        val web = shadowOf(Robolectric.buildActivity(LilithPSPMainActivity::class.java, intent).setup().get()).contentView as android.webkit.WebView
        val page = shadowOf(web).getJavascriptInterface("PSPJsBridge") as LilithPSPMainActivity.PageBridge
        page.triggerLogTask("{\"task_id\":\"t7\"}")
        waitUntil("upload url asked") { shadowOf(web).lastLoadedUrl.startsWith("javascript:getUploadUrl(") }
        val callId = shadowOf(web).lastLoadedUrl.substringAfter("('").substringBefore("'")
        page.setUploadUrl(JSONObject().put("call_id", callId).put("ret", 0).put("data", JSONObject()
            .put("upload_url", "https://oss.example/park/log/upload/t7.zip").put("get_url", "https://oss.example/t7.zip")).toString())
        waitUntil("upload reported") { ForumEndpoints.pspLogReports().any { it.getString("task_id") == "t7" && it.getBoolean("success") } }
        assertEquals("PUT", CommonEndpoints.logUploads().last().method)
    }
}
