/*
 * Full IAP contract layered on PresetDataService. It covers product query, purchase launch,
 * purchase sync, consumption, deep-link handling and store country lookup. Unlike IapPayService,
 * it provides no default bodies, so every implementer must supply each member, and it adds the
 * purchase flow.
 */
package com.galnotra.sdk.payment.iap

import android.app.Activity
import android.content.Intent
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task
import com.galnotra.sdk.payment.prsetdata.PresetDataService

/**
 * IAP 服务接口，继承 PresetDataService。
 */

interface IapService : PresetDataService {
    fun queryProductDetailsAsync(
        productType: IapProductType,
        productIds: List<String>,
        callback: ResultCallback<List<IapProductDetail>, Unit>
    ): Task

    /**
     * Takes the calling Activity and an IapPurchaseRequest and returns a Task. The callback is
     * typed with IapPayResult and String.
     */
    fun launchPurchaseFlowAsync(
        activity: Activity,
        request: IapPurchaseRequest,
        callback: ResultCallback<IapPayResult, String>
    ): Task

    /**
     * There is no callback or return value, so callers get no outcome from this method itself.
     */
    fun syncPurchasesAsync()
    /** 消耗商品，附带 notifyArea。 */
    fun consumeGoods(productIds: List<String>, exts: List<String>, notifyArea: String)
    /** 处理深链接 */
    fun proceedDeeplink(intent: Intent)
    /** 获取商店所属国家代码，使用回调 */
    fun getStoreCountryCode(callback: ResultCallback<String, String>)
    /** 消耗商品 */
    fun consumeGoods(productIds: List<String>, exts: List<String>)
}
