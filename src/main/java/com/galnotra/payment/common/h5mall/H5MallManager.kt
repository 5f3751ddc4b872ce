/*
 * Fetches product price details from the Pluto mall backend and prepares the web mall flow, both
 * through JSON POST requests sent with OkHttp. getH5MallProductDetail and startH5Mall first check
 * that plutoMallUrl is set. Each then resolves a fixed API path against that URL and passes the
 * asynchronous reply to its own callback object. startH5Mall also needs webCashierUrl and a
 * logged-in user, and it reports its early failures by broadcast through sendH5PayResult instead
 * of a callback. startFullScreenBrowserActivity opens H5MallActivity, and mRegion is shared state
 * that is read when the mall request is built.
 */
package com.galnotra.payment.common.h5mall

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import com.galnotra.sdk.account.AccountService
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.spi.ServiceManager
import com.galnotra.sdk.base.ui.showLoading
import com.galnotra.sdk.base.web.WebViewParams
import com.galnotra.sdk.common.constant.Constants
import com.galnotra.sdk.common.constant.PayType
import com.galnotra.sdk.common.util.DeviceUtils
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.common.util.runOnUiThread
import com.galnotra.sdk.httpkit.OkHttpDefaults
import com.galnotra.sdk.base.model.User
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

internal object H5MallManager {

    private const val tag = "H5MallManager"
    private const val priceLadderUrl = "/api/pay/product_info"
    private const val priceInfoUrl = "/api/pay/webview"

    /**
     * Result codes give each early-exit or failure reason its own number in the 9100000x range.
     */
    private const val GET_PRICE_DETAIL_FAILURE = 91000001
    private const val GET_PRICE_DETAIL_EXCEPTION = 91000002
    private const val GET_PRICE_INFO_FAILURE = 91000003
    private const val GET_PRICE_INFO_RESULT_NULL = 91000004
    //pluto mall url 为空
    private const val PLUTO_MALL_URL_NULL = 91000005
    //web cashier url 为空
    private const val WEB_CASHIER_URL_NULL = 91000006
    //用户信息为空
    private const val USER_IS_NULL = 91000007
    //请求商品信息，productIds 的长度超长了（最长20）
    private const val GET_PRICE_DETAIL_PRODUCT_ID_TOO_LONG = 91000008

    @Volatile
    internal var mRegion: String = ""

    /**
     * Both requests reuse one lazily built client, so they share its connection pool.
     */
    private val client: OkHttpClient by lazy { OkHttpDefaults.defaultClient() }

    @JvmOverloads
    fun getH5MallProductDetail(
        productIds: Array<String>,
        region: String = "",
        callback: H5PriceResultCallback
    ) {
        LLog.reportTraceLog(tag, "getH5MallPriceLadder, region = $region, productIds = $productIds")

        //web 商城地址为空时，不做处理
        if (TextUtils.isEmpty(SDKConfig.configParams.plutoMallUrl)) {
            callback.onResult(false, PLUTO_MALL_URL_NULL, "")
            return
        }

        //商品 ID 长度不能超过20，所以做提示
        if (productIds.size > 20) {
            LLog.re(tag, "GET_PRICE_DETAIL_PRODUCT_ID_TOO_LONG")
            callback.onResult(false, GET_PRICE_DETAIL_PRODUCT_ID_TOO_LONG, "")
            return
        }

        //请求商品挡位（销售价格）详情
        val productIdsStr = productIds.joinToString(";") { it }
        // priceLadderUrl starts with "/", so resolve replaces any path on plutoMallUrl; a base
        // ending in /x/ still gives /api/pay/product_info. toHttpUrl throws if plutoMallUrl is not
        // a valid http or https URL.
        val requestPriceLadderUrl = "${SDKConfig.configParams.plutoMallUrl.toHttpUrl().resolve(priceLadderUrl)}"
        val requestInfoObj = JSONObject()
        requestInfoObj.put("product_ids", productIdsStr)
        // toInt throws NumberFormatException if appId is not numeric.
        requestInfoObj.put("app_id", SDKConfig.configParams.appId.toInt())
        requestInfoObj.put("env_id", SDKConfig.envId)
        if (!TextUtils.isEmpty(region)) {
            requestInfoObj.put("region", region)
        }
        val requestBody = requestInfoObj.toString().toRequestBody(
            "application/json".toMediaTypeOrNull()
        )
        val request = Request.Builder()
            .url(requestPriceLadderUrl)
            .post(requestBody)
            .build()
        // enqueue returns at once and the reply is handled later on an OkHttp worker thread.
        client.newCall(request).enqueue(ProductDetailCallback(callback))
    }

    /**
     * The checks run in order (plutoMallUrl, then webCashierUrl, then user), and each one
     * broadcasts its code and returns before any loading dialog is shown.
     */
    fun startH5Mall(activity: Activity, order: H5MallOrderRequest, orientation: Int) {
        LLog.reportTraceLog(tag, "order = $order, orientation = $orientation")
        if (TextUtils.isEmpty(SDKConfig.configParams.plutoMallUrl)) {
            sendH5PayResult(false, PLUTO_MALL_URL_NULL)
            return
        }
        if (TextUtils.isEmpty(SDKConfig.configParams.webCashierUrl)) {
            sendH5PayResult(false, WEB_CASHIER_URL_NULL)
            return
        }
        val user = ServiceManager.getInstance().get(AccountService::class.java)?.currentUser
        if (user == null) {
            sendH5PayResult(false, USER_IS_NULL)
            return
        }

        //加载框在 UI 线程创建，回调里通过引用取到它
        val loadingDialog = Ref.ObjectRef<com.galnotra.sdk.base.ui.LoadingDialog?>()
        runOnUiThread {
            loadingDialog.element = activity.showLoading(showMask = true)
        }

        val requestPriceInfoUrl =
            "${SDKConfig.configParams.plutoMallUrl.toHttpUrl().resolve(priceInfoUrl)}"
        val requestInfoObj = JSONObject()
        requestInfoObj.put("app_id", SDKConfig.configParams.appId.toInt())
        requestInfoObj.put("env_id", SDKConfig.envId)
        // The user's uid and token travel in the request body.
        requestInfoObj.put("app_uid", user.appUid)
        requestInfoObj.put("app_token", user.appToken)
        requestInfoObj.put("product_id", order.productId)
        requestInfoObj.put("device_id", DeviceUtils.getQuickLoginPlayerID())
        // Unlike getH5MallProductDetail, the region here comes from the shared mRegion and not
        // from a parameter.
        if (!TextUtils.isEmpty(mRegion)) {
            requestInfoObj.put("region", mRegion)
        }
        val requestBody = requestInfoObj.toString().toRequestBody(
            "application/json".toMediaTypeOrNull()
        )
        val request = Request.Builder()
            .url(requestPriceInfoUrl)
            .post(requestBody)
            .build()
        // The callback receives everything needed to go on after the reply: the dialog holder, the
        // activity, the orientation, the user and the order.
        client.newCall(request).enqueue(
            StartH5MallCallback(
                loadingDialog,
                activity,
                orientation,
                user,
                order
            )
        )
    }

    internal fun startFullScreenBrowserActivity(
        activity: Activity,
        url: String,
        orientation: Int
    ) {
        val intent = Intent(activity, H5MallActivity::class.java)
        // The header is drawn fully transparent over a semi-transparent WebView background, using
        // ARGB hex colours.
        val params = WebViewParams(url).apply {
            this.orientation = orientation
            title = ""
            showHeader = true
            showCloseBtn = false
            bgHeader = "#00000000"
            bgWebView = "#50000000"
            showProgress = false
        }
        // H5MallActivity has to read the params under this same "extra_params" key.
        intent.putExtra("extra_params", params)
        activity.startActivity(intent)
    }

    /** Reads the price ladder reply {"code":0,"data":{...}} and hands its data on. */
    private class ProductDetailCallback(private val callback: H5PriceResultCallback) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            LLog.re(tag, "product_info failed", e)
            callback.onResult(false, GET_PRICE_DETAIL_EXCEPTION, "")
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                val json = JSONObject(response.use { it.body?.string().orEmpty() })
                if (response.isSuccessful && json.optInt("code", -1) == 0) {
                    callback.onResult(true, 0, json.optJSONObject("data")?.toString() ?: "{}")
                } else {
                    callback.onResult(false, GET_PRICE_DETAIL_FAILURE, "")
                }
            } catch (e: Exception) {
                LLog.re(tag, "product_info parse", e)
                callback.onResult(false, GET_PRICE_DETAIL_EXCEPTION, "")
            }
        }
    }

    /**
     * Reads the mall reply {"code":0,"data":{"token":...}} and opens the web cashier on
     * webCashierUrl with the token and product; any failure is broadcast as the pay result.
     */
    private class StartH5MallCallback(
        private val loadingDialog: Ref.ObjectRef<com.galnotra.sdk.base.ui.LoadingDialog?>,
        private val activity: Activity,
        private val orientation: Int,
        private val user: User,
        private val order: H5MallOrderRequest,
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            LLog.re(tag, "webview failed uid=${user.appUid}", e)
            done(null)
        }

        override fun onResponse(call: Call, response: Response) {
            val token = try {
                val json = JSONObject(response.use { it.body?.string().orEmpty() })
                if (response.isSuccessful && json.optInt("code", -1) == 0) json.optJSONObject("data")?.optString("token") else null
            } catch (e: Exception) {
                LLog.re(tag, "webview parse", e)
                null
            }
            done(token)
        }

        private fun done(token: String?) = runOnUiThread {
            loadingDialog.element?.dismiss()
            when {
                token == null -> sendH5PayResult(false, GET_PRICE_INFO_FAILURE)
                token.isEmpty() -> sendH5PayResult(false, GET_PRICE_INFO_RESULT_NULL)
                else -> {
                    val url = SDKConfig.configParams.webCashierUrl.toHttpUrl().newBuilder()
                        .addQueryParameter("token", token).addQueryParameter("product_id", order.productId).build()
                    startFullScreenBrowserActivity(activity, url.toString(), orientation)
                }
            }
        }
    }

    fun sendH5PayResult(result: Boolean, errorCode: Int) {
        //发送广播，通知支付结果
        val intent = Intent(Constants.BroadcastConstants.getRequiredAction(SDKConfig.context))
        // Setting the package limits delivery to receivers in this app. If SDKConfig.context is
        // null, nothing is sent.
        intent.`package` = SDKConfig.context?.packageName
        intent.putExtra("type", 5)
        intent.putExtra("success", result)
        intent.putExtra("", errorCode)
        intent.putExtra("pay_type", PayType.TYPE_NONE)
        SDKConfig.context?.sendBroadcast(intent)
    }

}
