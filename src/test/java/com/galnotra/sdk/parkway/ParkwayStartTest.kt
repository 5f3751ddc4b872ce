/*
 * Starts the game through GameApp while the parkway endpoint is down and follows the SDK's start
 * path. A retry dialog appears and nothing is cached. After the endpoint is back and the positive
 * button is clicked, the config and its report are fetched. The SDK host list and appId are then
 * set from them, and the config is stored in the local cache under SDKConfig.getEnvId().
 */
package com.galnotra.sdk.parkway

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.galnotra.sdk.base.config.SDKConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.CommonEndpoints
import testsupport.GameApp

/** The parkway config the SDK loads while the game starts. */
@RunWith(RobolectricTestRunner::class)
class ParkwayStartTest {
    @After
    fun tearDown() = CommonEndpoints.setParkwayDown(false)

    /**
     * Polls the condition for up to 15 seconds, idling the main looper each pass; check throws
     * IllegalStateException naming what was awaited once the deadline passes.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun cached() = ParkwayLocalConfigManager().getLocalConfig(SDKConfig.getEnvId())

    @Test
    fun theGameStartLoadsTheParkwayConfigFromTheServerAfterARetryWhenItWasDown() {
        // Starting from an empty host list means the later wait only succeeds once the fetched
        // config has been applied.
        SDKConfig.configParams.sdkHostList = emptyList()
        CommonEndpoints.setParkwayDown(true)
        val server = GameApp.start().server
        waitFor("the retry dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNull(cached())

        CommonEndpoints.setParkwayDown(false)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the SDK hosts") { SDKConfig.configParams.sdkHostList == listOf(server.url()) }
        val envId = SDKConfig.getEnvId()
        assertTrue(server.requests().any { it.host == "config-gl.example" && it.path == "/park/parkway/$envId.json" })
        assertTrue(server.requests().any { it.path == "/park/parkway/${envId}_report.json" })
        assertEquals(CommonEndpoints.appId(envId), SDKConfig.configParams.appId)
        assertEquals(listOf(server.url()), cached()?.parkwayConfig?.hostInfo?.sdkHostList)
    }
}
