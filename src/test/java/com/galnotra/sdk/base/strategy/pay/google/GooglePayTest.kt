/*
 * Calls GooglePayManager directly from a plain Activity, after SDKConfig and SDKRuntime are
 * initialized and appId and the SDK host list are set. await turns each callback API into a Result
 * by polling the main looper for up to 10 seconds. The tests cover a paid purchase that is
 * delivered and then consumed, unknown products failing with ITEM_UNAVAILABLE, and a purchase that
 * could not be delivered staying owned until PresetDataManager.notifyInitFinish prompts another
 * delivery.
 */
package com.galnotra.sdk.base.strategy.pay.google

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.payment.LLHProductPayParams
import com.galnotra.sdk.payment.iap.IapProductType
import com.galnotra.sdk.presetdata.PresetDataManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import stubs.server.StubServer
import stubs.store.PlayStore

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GooglePayTest {
    private lateinit var activity: Activity
    private lateinit var server: StubServer

    /**
     * Holds the three callback arguments so the tests can check them after await returns.
     */
    private class Result(val success: Boolean, val code: Int, val data: Bundle?)

    @Before
    fun setUp() {
        server = StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        SDKConfig.init(app, true)
        SDKRuntime.getInstance().init(app)
        /**
         * appId and the host list are process-wide config; tearDown resets them so later tests do
         * not inherit them.
         */
        SDKConfig.configParams.appId = "100001"
        SDKConfig.configParams.sdkHostList = listOf("https://sdk.example")
        PlayStore.addProduct("gem_100", "inapp", 1_990_000, "USD")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        PlayStore.reset()
        SDKConfig.configParams.sdkHostList = emptyList()
        SDKConfig.configParams.appId = ""
    }

    private fun await(block: ((Result) -> Unit) -> Unit): Result {
        var result: Result? = null
        // The setter may run inside block itself, in which case the loop below is skipped.
        block { result = it }
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result ?: throw AssertionError("no result")
    }

    private fun pay(productId: String, orderId: String) = await { done ->
        GooglePayManager.getInstance().startPay(activity, LLHProductPayParams(productId, IapProductType.INAPP, orderId, ""))
        { s, c, d -> done(Result(s, c, d)) }
    }

    @Test
    fun paidPurchaseIsDeliveredToTheOrderThenConsumed() {
        // With the store set to paid, the purchase completes and goes on to delivery.
        PlayStore.setPaid(true)
        val r = pay("gem_100", "order-2")
        assertTrue(r.success)
        // The delivered orders recorded by BaseEndpoints must include this order id.
        assertTrue(BaseEndpoints.delivered().containsValue("order-2"))
        // An empty owned list means the purchase was consumed after delivery.
        assertTrue(PlayStore.owned().isEmpty())
    }

    @Test
    fun unknownProductCannotBeBought() {
        val r = pay("gem_unknown", "order-3")
        assertFalse(r.success)
        assertEquals(BillingResponseCode.ITEM_UNAVAILABLE, r.code)
    }

    @Test
    fun undeliveredPurchaseIsDeliveredAtTheNextStart() {
        PlayStore.setPaid(true)
        // With no hosts, delivery cannot reach the server, so pay reports failure while the
        // purchase stays owned (one item).
        SDKConfig.configParams.sdkHostList = emptyList()
        assertFalse(pay("gem_100", "order-4").success)
        assertEquals(1, PlayStore.owned().size)
        SDKConfig.configParams.sdkHostList = listOf("https://sdk.example")
        // Delivery is retried after the host list comes back and notifyInitFinish runs.
        PresetDataManager.notifyInitFinish()
        val end = System.currentTimeMillis() + 10_000
        // Polls until the retry has consumed the purchase or 10 seconds pass.
        while (PlayStore.owned().isNotEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(PlayStore.owned().isEmpty())
        assertTrue(BaseEndpoints.delivered().containsValue("order-4"))
    }

    @Test
    fun priceQueryOfNoKnownProductFails() {
        val r = await { done ->
            GooglePayManager.getInstance().querySkuItemDetails(arrayOf("gem_unknown"), IapProductType.INAPP)
            { s, c, d -> done(Result(s, c, d)) }
        }
        assertFalse(r.success)
        assertEquals(BillingResponseCode.ITEM_UNAVAILABLE, r.code)
    }
}
