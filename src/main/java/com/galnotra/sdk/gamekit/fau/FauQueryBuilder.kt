/*
 * Builds a request URL by layering four sources of query parameters onto a base URL in a fixed
 * order. Each later source replaces same-named keys set earlier, so the reserved parameters always
 * win.
 */
package com.galnotra.sdk.gamekit.fau

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import okhttp3.HttpUrl

/**
 * 参数写入顺序（后写入的覆盖先写入的同名键）：
 * - [ext]：键值均做百分号编码后写入；
 * - cacheControl：写入 `cache_control`；
 * - commonParamsQuery：按 `&` 拆分，`key=value` 原样（已编码形式）写入，覆盖同名键；
 * - reservedParams：最后写入，覆盖所有同名键。
 */
internal object FauQueryBuilder {

    @Throws(UnsupportedEncodingException::class)
    fun build(
        baseUrl: HttpUrl,
        reservedParams: Map<String, String>,
        cacheControl: String?,
        ext: Map<String, String>?,
        commonParamsQuery: String?
    ): HttpUrl {
        val b = baseUrl.newBuilder()
        if (ext != null) {
            for ((k, v) in ext) {
                if (k.isEmpty()) continue
                // Entries with an empty key are skipped. Keys and values are percent-encoded with
                // spaces as %20, so "a b+c" becomes "a%20b%2Bc" and a literal plus survives.
                b.setEncodedQueryParameter(percentEncode(k), percentEncode(v))
            }
        }
        if (cacheControl != null) {
            b.removeAllQueryParameters("cache_control")
            b.setQueryParameter("cache_control", cacheControl)
        }
        if (commonParamsQuery != null) {
            for (pair in commonParamsQuery.split('&')) {
                if (pair.isEmpty()) continue
                val idx = pair.indexOf('=')
                // Pairs without "=" or with an empty name are dropped. In "a=1&&=x&b" only a=1 is
                // written, and its value is kept in its already encoded form.
                if (idx <= 0) continue
                val name = pair.substring(0, idx)
                b.removeAllQueryParameters(name)
                b.setEncodedQueryParameter(name, pair.substring(idx + 1))
            }
        }
        for ((k, v) in reservedParams) {
            b.removeAllQueryParameters(k)
            b.setQueryParameter(k, v)
        }
        return b.build()
    }

    /** RFC3986 风格：空格百分号编码（非 form 的 + 形式） */
    @Throws(UnsupportedEncodingException::class)
    private fun percentEncode(raw: String): String =
        URLEncoder.encode(raw, "UTF-8").replace("+", "%20")
}
