/*
 * Fetches Parkway configuration text over HTTP and fails fast instead of retrying. The OkHttp
 * client is built lazily with a small disk cache. One timeout value covers both the connect phase
 * and the whole call, and retry on connection failure is turned off. fetchString sends a GET that
 * forces the cache to revalidate, waits for it through the suspending executeAsync, and reads the
 * body. Every failure becomes a GetParkwayConfigException: a transport error, a non-2xx status, or
 * an error while reading the body. The client is created on the first fetch, so it keeps whatever
 * timeout is set at that moment.
 */
package com.galnotra.sdk.parkway

import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.httpkit.HostOverride
import com.galnotra.sdk.httpkit.OkHttpDefaults
import com.galnotra.sdk.httpkit.executeAsync
import kotlinx.coroutines.CancellationException
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * @description Parkway 专用的 HTTP 客户端
 * 仅用于拉取 Parkway 配置，不做连接失败重试，失败直接异常抛出。
 */
open class ParkwayHttpClient(
    private var timeout: Long
) {

    /**
     * If SDKConfig.context is null, no cache directory is resolved and the builder gets a null
     * cache, so the client runs without caching.
     */
    private val okhttpClient: OkHttpClient by lazy {
        // OkHttp cache：使用内部存储路径
        val cacheDir = SDKConfig.context?.filesDir?.resolve("parkway_http_cache")?.apply { mkdirs() }
        // The quota is 1 * 1024 * 1024 = 1,048,576 bytes.
        val cache: Cache? = cacheDir?.let { Cache(it, 1 * 1024 * 1024L) } // 1 MB 缓存配额

        OkHttpDefaults.defaultClientBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .callTimeout(timeout, TimeUnit.MILLISECONDS)
            // 关闭连接失败时的重试
            .retryOnConnectionFailure(false)
            .cache(cache)
            .addNetworkInterceptor(ForceConditionalRequestInterceptor())
            .addInterceptor(HostOverride)
            .build()
    }

    /**
     * 拉取 Parkway 原始字符串结果
     * 失败时抛出 [GetParkwayConfigException]。
     */
    suspend fun fetchString(url: HttpUrl): String? {
        LLog.d("ParkwayConfigManager", "start $url ${System.currentTimeMillis()}")
        // Any Throwable from building or executing the request, but a cancellation, is rethrown
        // with code "-2" and the URL in the message. The original error is kept as the cause.
        val response = try {
            val request = Request.Builder()
                .get()
                .url(url)
                // max-age=0：不直接使用未经校验的缓存内容
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .build()

            val call = okhttpClient.newCall(request)
            call.executeAsync()
        } catch (be: Throwable) {
            // A cancelled caller stays cancelled.
            if (be is CancellationException) throw be
            throw GetParkwayConfigException(
                errCode = "-2",
                errMsg = "request error[$url]: ${be.message}",
                cause = be
            )
        }
        LLog.d("ParkwayConfigManager", "end $url ${System.currentTimeMillis()}")

        // isSuccessful covers 200..299. Any other status becomes the exception code as a string,
        // so a 503 gives code "503".
        if (!response.isSuccessful) {
            // 返回码异常时直接让上层处理
            response.close()
            throw GetParkwayConfigException(
                errCode = "${response.code}",
                errMsg = "server respond error[$url]"
            )
        }

        return try {
            // use closes the response after reading. A response with no body yields null, which is
            // why the return type is nullable.
            response.use { it.body?.string() }
        } catch (be: Throwable) {
            throw GetParkwayConfigException(
                errCode = "-2",
                errMsg = "read response error[$url]: ${be.message}",
                cause = be
            )
        }
    }

}
