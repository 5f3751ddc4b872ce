/*
 * Runs payments through the game activity's native bridge: sendMessage 2 starts a purchase and 15
 * queries prices, and the answers come back as messages that NativeGame records. setUp seeds
 * PlayStore with one in-app product and one subscription, with prices in micros, and then waits
 * for the start to finish. messages polls until at least count messages of one type exist, idling
 * the main looper, and gives up after 15 seconds.
 */
package com.galnotra.sdk.base.strategy.pay.google

import android.os.Looper
import com.galnotra.sdk.bloc.AgreementBLoC
import com.galnotra.sdk.compliance.useragreement.internal.UserAgreementStateStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sh.galvadex.hgame.AppActivity
import sh.galvadex.hgame.IJavaInterface
import stubs.game.NativeGame
import stubs.server.StubServer
import stubs.store.PlayStore

/** Pay and price query as the game runs them: native messages 2 and 15. */
@RunWith(RobolectricTestRunner::class)
class GamePaymentTest {
    @Before
    fun setUp() {
        StubServer.start()
        // Prices are in micros: 1_990_000 is reported as "USD 1.99" in the price query test.
        PlayStore.addProduct("gem_100", "inapp", 1_990_000, "USD")
        PlayStore.addProduct("month_sub_1", "subs", 4_990_000, "USD")
        // the player accepted the agreement on an earlier run, so the start goes through
        UserAgreementStateStore.setUserAccepted(AgreementBLoC.AGREEMENT_ID, AgreementBLoC.AGREEMENT_VERSION, true)
        NativeGame.clear()
        Robolectric.buildActivity(AppActivity::class.java).setup()
        // The start must finish before any test sends messages.
        messages("onGlobalProtocolResult", 1)
    }

    @After
    fun tearDown() = PlayStore.reset()

    private fun messages(type: String, count: Int): List<Array<String>> {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            val found = NativeGame.messages().filter { it[0] == type }
            // Returns every matching message, which can be more than count.
            if (found.size >= count) return found
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        throw AssertionError("no $type message")
    }

    @Test
    fun purchaseFromTheGameIsNotPaid() {
        // Arguments: product id, order id, price string and extra JSON.
        IJavaInterface.sendMessage(2, "gem_100", "order-7", "1.99", "{}")
        val pay = messages("pay", 1).single()
        // PlayStore is not set to paid here, so the pay message reports "fail" and "1", followed
        // by the order id.
        assertEquals(listOf("fail", "1", "order-7"), pay.drop(1).take(3))
        // a subscription is named by the extra data the game sets first (else it is not on sale: 4)
        IJavaInterface.invoke("callApp", """{"msg":"setExtraData","extra":"{\"chargeType\":\"Sub\"}"}""")
        IJavaInterface.sendMessage(2, "month_sub_1", "order-8", "4.99", "{}")
        // Both pay messages are returned; single picks the one for order-8, which must also fail
        // with "1".
        assertEquals(listOf("fail", "1"), messages("pay", 2).single { it[3] == "order-8" }.drop(1).take(2))
    }

    @Test
    fun priceQueryFromTheGameAnswersEachKind() {
        IJavaInterface.sendMessage(15, """["gem_100","month_sub_1","gem_unknown"]""")
        // Two querySku messages are awaited. Their JSON keys together must name the two known
        // products and nothing for gem_unknown.
        val prices = messages("querySku", 2).map { JSONObject(it[1]) }
        assertEquals(setOf("gem_100", "month_sub_1"), prices.flatMap { it.keys().asSequence().toList() }.toSet())
        assertEquals("USD 1.99", prices.first { it.has("gem_100") }.getString("gem_100"))
    }
}
