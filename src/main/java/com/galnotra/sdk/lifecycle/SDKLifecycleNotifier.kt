package com.galnotra.sdk.lifecycle

/** The SDK lifecycle as its drivers see it: the state, and transactions that move it. */
interface SDKLifecycleNotifier {
    val lifecycleState: SDKLifecycle.State

    fun addLifecycleInterceptor(interceptor: SDKLifecycleInterceptor)

    /**
     * Runs the block with no other transaction at the same time; any failure comes back in the Result
     * and puts the state back to where it was.
     */
    suspend fun <T> runTransaction(block: suspend (SDKLifecycle.Transaction) -> T): Result<T>
}
