/*
 * Tests the PSP customer-service module under Robolectric, without the game. It checks how the
 * Park config and the game's set-up values decide the app id, region and email fallback. It checks
 * that init polls the player's unread state from StubServer and passes it to the SDK's listener.
 * It also checks that the page screen replaces the given URL's host with the server setting and
 * sends the notch height to the page.
 */
package sh.lilith.lilithpsp

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.galnotra.sdk.base.config.SDKConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sh.lilith.lilithforum.waitUntil
import sh.lilith.lilithpsp.activities.LilithPSPMainActivity
import sh.lilith.lilithpsp.common.LilithPSPInternal
import stubs.server.ForumEndpoints
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PspTest {

    /**
     * Replaces the whole Park config JSON; PspParkConfig and LilithPSPInternal.region() answer
     * from it in the tests below.
     */
    private fun parkConfig(json: String) = SDKConfig.setParkConfigJson(json)

    /** PSP init polls the player's unread state and tells the SDK's listener (1 new, 2 all read). */
    @Test
    fun initPollsRedPoint() {
        StubServer.start()
        parkConfig("{\"park_psp_id\":\"psp-1\",\"park_server_region\":\"sg\"}")
        val notices = mutableListOf<Int>()
        // The listener and the player are given before init, so the first poll already carries uid
        // 1001 and its token, as the server check below expects.
        LilithPSPInternal.getInstance().setUp("", { notices += it })
        LilithPSPInternal.getInstance().updateUserInfo("1001", "tok")
        // An unread count of 2 gives notice 1 (new message); the later count of 0 gives notice 2
        // (all read).
        ForumEndpoints.setPspUnread("psp-1", "1001", 2)
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        LilithPSP.init(game, true)
        waitUntil("new message") { notices == listOf(1) }
        waitUntil("player sent") { ForumEndpoints.pspToken("psp-1", "1001") == "tok" }
        ForumEndpoints.setPspUnread("psp-1", "1001", 0)
        // Polls again so the changed count is read; the notice is appended, giving [1, 2].
        LilithPSP.startRedPointTimer()
        waitUntil("all read") { notices == listOf(1, 2) }
    }

    /** The Park config decides the app id and region; else the game's set-up values (manual mode). */
    @Test
    fun configResolution() {
        // With both a Park id and a region the mode is config driven: the id is trimmed to
        // "psp-1", and the app id set by updatePspAppId("manual") is not returned.
        parkConfig("{\"park_psp_id\":\" psp-1 \",\"park_server_region\":\"farlight\"}")
        PspParkConfig.updatePspAppId("manual")
        assertEquals(PspParkConfig.MODE_CONFIG_DRIVEN, PspParkConfig.getMode())
        assertEquals("psp-1", PspParkConfig.getPspAppId())
        assertTrue(PspParkConfig.isFarlight())
        assertEquals("farlight", LilithPSPInternal.getInstance().region())

        // This config has no region, and the mode becomes manual: the app id is the one
        // updatePspAppId kept, and the region is the trimmed set-up value.
        parkConfig("{\"park_psp_id\":\"psp-1\",\"customer_service_email\":\"help@game.example\"}")
        LilithPSPInternal.getInstance().setUp(" eu ", null)
        assertEquals(PspParkConfig.MODE_MANUAL, PspParkConfig.getMode())
        assertEquals("manual", PspParkConfig.getPspAppId())
        assertEquals("eu", LilithPSPInternal.getInstance().region())
        // With no manual app id, the Park id is returned again.
        PspParkConfig.updatePspAppId(null)
        assertEquals("psp-1", PspParkConfig.getPspAppId())
        assertFalse(PspParkConfig.shouldShowEmailFallback(PspParkConfig.getPspAppId(), PspParkConfig.getCustomerServiceEmail()))
        // The email fallback is expected only for a blank app id, here a single space.
        assertTrue(PspParkConfig.shouldShowEmailFallback(" ", PspParkConfig.getCustomerServiceEmail()))
    }

    /** The PSP page loads its URL from the server setting and gets the notch height with the window's first insets. */
    @Test
    fun pageGetsNotchHeight() {
        val server = StubServer.start().url()
        val url = "https://psp.example/psp/h5/index.html?app_id=psp-1"
        // The psp.example host is replaced by StubServer's URL, and the path and query stay.
        val page = Robolectric.buildActivity(LilithPSPMainActivity::class.java,
            Intent().putExtra(LilithPSPMainActivity.EXTRA_URL, url)).setup().get()
        val web = shadowOf(page).contentView as android.webkit.WebView
        assertEquals(server + "/psp/h5/index.html?app_id=psp-1", shadowOf(web).lastLoadedUrl)
        assertEquals("no cutout here", "window.setNotchHeight && window.setNotchHeight(0)", shadowOf(web).lastEvaluatedJavascript)
    }
}
