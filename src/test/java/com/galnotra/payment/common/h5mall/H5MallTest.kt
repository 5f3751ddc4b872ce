package com.galnotra.payment.common.h5mall

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.galnotra.sdk.account.AccountServiceFactory
import com.galnotra.sdk.account.abroad.bean.QuickOrPgsLoginParams
import com.galnotra.sdk.account.accountSdk
import com.galnotra.sdk.account.game
import com.galnotra.sdk.account.waitUntil
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.LLHConfiguration
import com.galnotra.sdk.base.model.LLHSDKEnvironment
import com.galnotra.sdk.base.web.SDKFullScreenWebActivity
import com.galnotra.sdk.base.web.WebViewParams
import com.galnotra.sdk.common.constant.Constants
import com.galnotra.sdk.common.constant.LoginType
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.BaseEndpoints

/** The web mall's price ladder, its cashier page and the pay result it broadcasts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class H5MallTest {
    @Before
    fun setUp() {
        accountSdk()
        SDKConfig.initConfiguration(LLHConfiguration().apply { envId = "env-mall"; llHSDKEnvironment = LLHSDKEnvironment.PRODUCTION })
        SDKConfig.configParams.appId = "100123"
        SDKConfig.configParams.plutoMallUrl = "https://mall.example/shop/"
        SDKConfig.configParams.webCashierUrl = "https://cashier.example/pay"
        BaseEndpoints.putMallProduct("gem_100", "1.99", "USD")
    }

    @After
    fun tearDown() {
        SDKConfig.configParams.plutoMallUrl = ""
        SDKConfig.configParams.webCashierUrl = ""
    }

    /** The pay results broadcast to the SDK: (success, code). */
    private fun payResults(): List<Pair<Boolean, Int>> {
        val app = RuntimeEnvironment.getApplication()
        return shadowOf(app).broadcastIntents.filter { it.action == Constants.BroadcastConstants.getRequiredAction(app) }
            .map { assertEquals(5, it.getIntExtra("type", 0)); it.getBooleanExtra("success", false) to it.getIntExtra("", 0) }
    }

    @Test
    fun playerPaysInTheWebCashierAndTheResultIsBroadcast() {
        var ladder: String? = null
        H5MallManager.getH5MallProductDetail(arrayOf("gem_100", "gem_gone"), "JP") { ok, code, data -> ladder = "$ok $code $data" }
        waitUntil("the price ladder") { ladder != null }
        assertTrue(ladder, ladder!!.startsWith("true 0 "))
        val data = JSONObject(ladder!!.removePrefix("true 0 "))
        assertEquals("1.99", data.getJSONArray("products").getJSONObject(0).getString("price"))
        assertEquals("gem_gone", data.getJSONArray("invalid_ids").getString(0))

        runBlocking { AccountServiceFactory.getInstance().login(game(), QuickOrPgsLoginParams(LoginType.TYPE_QUICK_LOGIN)) }
        val game = game()
        H5MallManager.startH5Mall(game, H5MallOrderRequest("gem_100"), 1)
        var started: Intent? = null
        waitUntil("the cashier") { shadowOf(game).nextStartedActivity?.also { started = it } != null }
        assertEquals(H5MallActivity::class.java.name, started!!.component!!.className)
        @Suppress("DEPRECATION")
        val url = (started!!.getSerializableExtra("extra_params") as WebViewParams).url
        assertTrue(url, Regex("https://cashier.example/pay\\?token=[^&]+&product_id=gem_100").matches(url))

        val cashier = Robolectric.buildActivity(H5MallActivity::class.java, started).setup().get()
        val bridge = shadowOf(cashier.webView).getJavascriptInterface(SDKFullScreenWebActivity.BRIDGE_NAME) as SDKFullScreenWebActivity.Bridge
        bridge.invoke("h5PayResult", """{"success":true,"code":0}""", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(cashier.isFinishing)
        assertEquals(listOf(true to 0), payResults())
    }

    @Test
    fun mallFailuresAreReportedWithTheirCodes() {
        var ladder: Int? = null
        H5MallManager.getH5MallProductDetail(Array(21) { "p$it" }) { _, code, _ -> ladder = code }
        assertEquals(91000008, ladder)

        H5MallManager.startH5Mall(game(), H5MallOrderRequest("gem_100"), 1)
        val cashier = Robolectric.buildActivity(H5MallActivity::class.java,
            Intent().putExtra("extra_params", WebViewParams("https://cashier.example/pay"))).setup()
        cashier.destroy()
        assertEquals(listOf(false to 91000007, false to H5MallActivity.CANCELED), payResults())
    }
}
