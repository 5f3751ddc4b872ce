/*
 * A chain of interceptors around a request: each one may look at or change the request, hands it
 * on with chain.proceed, and sees the response or the failure of everything after it. The last
 * interceptor answers the request itself.
 */
package com.galnotra.sdk.account.base

interface Interceptor<Req, Resp, Ctx> {
    suspend fun intercept(request: Req, chain: Chain<Req, Resp, Ctx>): Resp
}

interface Chain<Req, Resp, Ctx> {
    val context: Ctx

    suspend fun proceed(request: Req): Resp
}

/** Runs the interceptors in order, starting with the one at index. */
class InterceptorChain<Req, Resp, Ctx>(
    private val interceptors: List<Interceptor<Req, Resp, Ctx>>,
    override val context: Ctx,
    private val index: Int = 0
) : Chain<Req, Resp, Ctx> {
    override suspend fun proceed(request: Req): Resp =
        interceptors[index].intercept(request, InterceptorChain(interceptors, context, index + 1))
}
