package com.galnotra.sdk.parkway

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.lifecycle.SDKLifecycle
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sh.galvadex.hgame.AppActivity
import stubs.server.CommonEndpoints
import stubs.server.StubServer

/** G1's parkway part and K10: the config the SDK loads while the game starts. */
@RunWith(RobolectricTestRunner::class)
class ParkwayStartTest {
    private val server = StubServer.start()

    @After
    fun tearDown() = CommonEndpoints.setParkwayDown(false)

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
        // The SDK lives as long as the test JVM: an earlier app start may have configured it already.
        runBlocking { SDKRuntime.getInstance().lifecycle.runTransaction { it.setCurrentStateAsync(SDKLifecycle.State.Initialized, null) } }
        SDKConfig.configParams.sdkHostList = emptyList()
        CommonEndpoints.setParkwayDown(true)
        Robolectric.buildActivity(AppActivity::class.java).setup()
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
