package com.galnotra.sdk.base.network

import java.net.URLEncoder

object RequestParamsUtil {
    /** The signed common parameters plus the given ones as a URL-encoded query fragment (k=v&k2=v2). */
    @JvmStatic
    fun buildRequestParams(params: LinkedHashMap<String, String>): String =
        HttpsEngine.getInstance().requestParamsWrapper.wrapRequestParams(params).entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8")
        }
}
