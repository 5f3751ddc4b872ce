package com.galnotra.sdk.base.strategy.pay.google

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.network.HttpsEngine
import com.galnotra.sdk.base.network.JsonResponse
import com.galnotra.sdk.base.service.SDKRemoteCallback
import com.galnotra.sdk.base.strategy.pay.google.billing.BaseBillingUpdateListener
import com.galnotra.sdk.base.strategy.pay.google.billing.task.QuerySkuDetailTask
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder
import com.galnotra.sdk.base.strategy.pay.google.util.ReportPointHelper
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.payment.LLHProductPayParams
import com.galnotra.sdk.payment.iap.IapProductType

/**
 * Google Play payment: price queries, purchases and their delivery. A purchase the store reports
 * paid is sent to the SDK server (DELIVER_PATH), which grants it to the game's order; then it is
 * consumed (one-time) or acknowledged (subscription). Purchases paid but not delivered (the app
 * was closed) are delivered at the next start (syncPurchases). The store is Google Play's
 * BillingClient; the setting "sdk.store" may name another BillingClient class (constructor
 * (Context, PurchasesUpdatedListener)) that stands in for the Play store.
 */
class GooglePayManager private constructor() : PurchasesUpdatedListener {
    private var client: BillingClient? = null
    private var pending: Pair<GoogleOrder, SDKRemoteCallback>? = null

    @Synchronized
    private fun client(): BillingClient = client ?: run {
        val context: Context = SDKRuntime.getInstance().applicationContext
        val store = System.getProperty(STORE_PROPERTY)?.takeIf { it.isNotBlank() }
        val created = if (store != null) {
            Class.forName(store).getConstructor(Context::class.java, PurchasesUpdatedListener::class.java)
                .newInstance(context, this) as BillingClient
        } else {
            BillingClient.newBuilder(context).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build()
        }
        created.also { client = it }
    }

    /** Runs block with the connected client, or with null and the store's code when it cannot connect. */
    private fun connected(block: (BillingClient?, Int) -> Unit) {
        val c = client()
        if (c.isReady) return block(c, BillingResponseCode.OK)
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                val ok = result.responseCode == BillingResponseCode.OK
                block(if (ok) c else null, result.responseCode)
            }

            override fun onBillingServiceDisconnected() {
                LLog.w(TAG, "billing service disconnected")
            }
        })
    }

    /** Answers (true, 0, {"google_orders": ArrayList<GoogleOrder>}) or (false, store code, null). */
    fun querySkuItemDetails(productIds: Array<String>, type: IapProductType, callback: SDKRemoteCallback) {
        ReportPointHelper.reportQueryItems(TAG, type.value, productIds)
        val orders = productIds.associateWith { GoogleOrder(it, type.value, "") }
        connected { c, code ->
            if (c == null) return@connected callback.onResult(false, code, null)
            QuerySkuDetailTask(SDKRuntime.getInstance(), c, type.value, 2, orders, null, object : Listener() {
                override fun onQueryProductsDetailSuccess(from: Int, orders: List<GoogleOrder>, details: List<ProductDetails>) =
                    callback.onResult(true, 0, Bundle().apply { putSerializable(KEY_GOOGLE_ORDERS, ArrayList(orders)) })

                override fun onQueryProductDetailFailure(responseCode: Int, debugMessage: String?, storeError: Int) =
                    callback.onResult(false, failureCode(responseCode), null)
            }).run()
        }
    }

    /** Answers (true, 0, {"country_code": the store account's country}) or (false, store code, null). */
    fun getStoreCountryCode(callback: SDKRemoteCallback) {
        connected { c, code ->
            if (c == null) return@connected callback.onResult(false, code, null)
            c.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build()) { result, config ->
                if (result.responseCode != BillingResponseCode.OK || config == null) {
                    callback.onResult(false, result.responseCode, null)
                } else {
                    callback.onResult(true, 0, Bundle().apply { putString(KEY_COUNTRY_CODE, config.countryCode) })
                }
            }
        }
    }

    /**
     * Buys the product for the game's order; the callback gets (true, 0, {order_id}) once the
     * purchase is delivered, else (false, store or server code, {order_id}).
     */
    fun startPay(activity: Activity, params: LLHProductPayParams, callback: SDKRemoteCallback) {
        val type = params.productType ?: IapProductType.INAPP
        val order = GoogleOrder(params.productId, type.value, params.orderId)
        ReportPointHelper.reportPayRequest(TAG, type.value, true, 0, 1, 0, null)
        val done = SDKRemoteCallback { success, code, _ ->
            if (!success) ReportPointHelper.reportPayRequest(TAG, type.value, false, 0, 1, 0, "code=$code")
            callback.onResult(success, code, Bundle().apply { putString("order_id", params.orderId) })
        }
        connected { c, code ->
            if (c == null) return@connected done.onResult(false, code, null)
            QuerySkuDetailTask(SDKRuntime.getInstance(), c, type.value, 1, mapOf(order.productId to order), null, object : Listener() {
                override fun onPurchaseQueryProductDetailSuccess(found: GoogleOrder?, details: List<ProductDetails>) {
                    val detail = details.firstOrNull { it.productId == order.productId }
                    if (found == null || detail == null) return done.onResult(false, BillingResponseCode.ITEM_UNAVAILABLE, null)
                    launch(activity, c, found, detail, done)
                }

                override fun onQueryProductDetailFailure(responseCode: Int, debugMessage: String?, storeError: Int) =
                    done.onResult(false, failureCode(responseCode), null)
            }).run()
        }
    }

    /** A query the store answered OK without the products means they are not on sale. */
    private fun failureCode(responseCode: Int) =
        if (responseCode == BillingResponseCode.OK) BillingResponseCode.ITEM_UNAVAILABLE else responseCode

    private fun launch(activity: Activity, c: BillingClient, order: GoogleOrder, detail: ProductDetails, done: SDKRemoteCallback) {
        val product = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(detail)
        detail.subscriptionOfferDetails?.firstOrNull()?.let { product.setOfferToken(it.offerToken) }
        val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(product.build()))
            .setObfuscatedProfileId(order.orderId).build()
        pending = order to done
        activity.runOnUiThread {
            val result = c.launchBillingFlow(activity, flow)
            if (result.responseCode != BillingResponseCode.OK) finish(false, result.responseCode, result.debugMessage)
        }
    }

    private fun finish(success: Boolean, code: Int, message: String?) {
        val (_, done) = pending ?: return
        pending = null
        if (!success) ReportPointHelper.reportPurchaseFailedPoint(TAG, code, message)
        done.onResult(success, code, null)
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        val order = pending?.first ?: return
        val purchase = purchases?.firstOrNull { order.productId in it.products }
        if (result.responseCode != BillingResponseCode.OK || purchase == null) {
            return finish(false, result.responseCode, result.debugMessage)
        }
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return finish(false, BillingResponseCode.ERROR, "purchase not paid (state ${purchase.purchaseState})")
        }
        deliver(client(), order, purchase) { ok, code -> finish(ok, code, null) }
    }

    /** Hands the purchase to the server for the order, then consumes or acknowledges it at the store. */
    private fun deliver(c: BillingClient, order: GoogleOrder, purchase: Purchase, done: (Boolean, Int) -> Unit) {
        order.purchaseToken = purchase.purchaseToken
        val params = mapOf(
            "order_id" to order.orderId, "product_id" to order.productId, "product_type" to order.productType,
            "purchase_token" to purchase.purchaseToken, "purchase_data" to purchase.originalJson,
            "purchase_signature" to purchase.signature,
        )
        val body = HttpsEngine.getInstance().requestParamsWrapper.wrapRequestParams(params)
        HttpsEngine.getInstance().postJson(DELIVER_PATH, body, null, object : HttpsEngine.HttpRequestListener {
            override fun onSuccess(errCode: Int, originalJSON: String?, extra: Bundle?) {
                val response = JsonResponse.parseData(DELIVER_PATH, originalJSON)
                if (response == null || !response.isSuccess) return done(false, response?.errCode ?: ERR_DELIVER)
                order.lilithOrderStatus = 0
                ReportPointHelper.reportPurchasePoint(ReportPointHelper.TAG_ACKED_ORDERS, listOf(order))
                val token = purchase.purchaseToken
                if (order.productType == IapProductType.SUBS.value) {
                    if (purchase.isAcknowledged) return done(true, 0)
                    c.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()) { r ->
                        done(r.responseCode == BillingResponseCode.OK, r.responseCode)
                    }
                } else {
                    c.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build()) { r, _ ->
                        done(r.responseCode == BillingResponseCode.OK, r.responseCode)
                    }
                }
            }

            override fun onFail(errCode: Int, e: Exception?, extra: Bundle?) = done(false, errCode)
        })
    }

    /** Delivers the one-time purchases the store holds as paid but not yet consumed. */
    fun syncPurchases() {
        connected { c, _ ->
            c ?: return@connected
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            c.queryPurchasesAsync(params) { result, purchases ->
                if (result.responseCode != BillingResponseCode.OK) return@queryPurchasesAsync
                purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach { p ->
                    val orderId = p.accountIdentifiers?.obfuscatedProfileId.orEmpty()
                    val order = GoogleOrder(p.products.firstOrNull().orEmpty(), IapProductType.INAPP.value, orderId)
                    deliver(c, order, p) { ok, code -> LLog.d(TAG, "sync $order: $ok $code") }
                }
            }
        }
    }

    private abstract class Listener : BaseBillingUpdateListener {
        override fun onPurchaseQueryProductDetailSuccess(order: GoogleOrder?, details: List<ProductDetails>) {}
        override fun onQueryProductsDetailSuccess(from: Int, orders: List<GoogleOrder>, details: List<ProductDetails>) {}
        override fun onQueryAgainProductSuccess(skuType: String?, orders: List<GoogleOrder>, purchases: List<Purchase>?) {}
    }

    companion object {
        private const val TAG = "GooglePayManager"
        const val STORE_PROPERTY = "sdk.store"
        const val KEY_GOOGLE_ORDERS = "google_orders"
        const val KEY_COUNTRY_CODE = "country_code"
        const val DELIVER_PATH = "/api/park/sdk/pay/google/deliver"
        /** The server's answer could not be read. */
        const val ERR_DELIVER = 10990500
        private val instance = GooglePayManager()

        @JvmStatic
        fun getInstance(): GooglePayManager = instance
    }
}
