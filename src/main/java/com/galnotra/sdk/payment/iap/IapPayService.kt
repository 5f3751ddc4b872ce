/*
 * Contract for a store-specific payment backend. Only the product-detail query must be
 * implemented. All other members have empty default bodies, so an implementation overrides only
 * what its store supports.
 */
package com.galnotra.sdk.payment.iap

import android.content.Intent
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task

/**
 * IAP 支付服务接口，除商品查询外的方法默认为空操作。
 */

interface IapPayService {
    /**
     * This is the only abstract member. The callback is typed with a list of IapProductDetail and
     * Unit, and a Task is returned.
     */
    fun queryProductDetailsAsync(
        productType: IapProductType,
        productIds: List<String>,
        callback: ResultCallback<List<IapProductDetail>, Unit>
    ): Task

    /** 消耗商品，附带 notifyArea。 */
    fun consumeGoods(productIds: List<String>, exts: List<String>, notifyArea: String) {}

    /** 处理深链接 */
    fun proceedDeeplink(intent: Intent) {}
    /** 获取商店所属国家代码，使用回调 */
    fun getStoreCountryCode(callback: ResultCallback<String, String>) {}
    /** 同步商店订单异步 */
    fun syncPurchasesAsync() {}

    /** 消耗商品 */
    fun consumeGoods(productIds: List<String>, exts: List<String>) {}
}
