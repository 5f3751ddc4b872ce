package com.galnotra.sdk.lifecycle

import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.common.util.runOnUiThread
import com.galnotra.sdk.context.SDKContext
import com.galnotra.sdk.interceptor.InstallIdInterceptor
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CopyOnWriteArrayList

/** The states the SDK goes through, in order, and the interceptors that hear of them. */
class SDKLifecycle(val sdkContext: SDKContext) : SDKLifecycleNotifier {
    enum class State {
        Created,
        Initialized,
        Configuring,
        Configured,
        AgreementConfirmed,
    }

    @Volatile
    private var state: State = State.Created

    override val lifecycleState: State
        get() = state

    private val interceptors = CopyOnWriteArrayList<SDKLifecycleInterceptor>()
    private val mutex = Mutex()

    init {
        addLifecycleInterceptor(InstallIdInterceptor())
    }

    override fun addLifecycleInterceptor(interceptor: SDKLifecycleInterceptor) {
        interceptors.add(interceptor)
    }

    /** A failed transaction puts the state back, so that it can be run again (e.g. the config retry). */
    override suspend fun <T> runTransaction(block: suspend (Transaction) -> T): Result<T> = mutex.withLock {
        val before = state
        runCatching { block(Transaction()) }.onFailure { state = before }
    }

    inner class Transaction {
        /** Throws IllegalStateException(message) unless the SDK is in the expected state. */
        fun checkState(expected: State, message: String) {
            check(lifecycleState == expected) { message }
        }

        fun setCurrentStateAsync(state: State, data: Any?) {
            val change = SDKLifecycleInterceptor.StateChangeData(lifecycleState, state, data)
            val observers = interceptors.filter { state in it.getObserveStates() }.sortedByDescending { it.getPriority() }
            observers.forEach { it.beforeStateChange(change, this@SDKLifecycle) }
            this@SDKLifecycle.state = state
            LLog.d(TAG, "state ${change.oldState} -> $state")
            runOnUiThread { observers.forEach { it.onStateChanged(change, this@SDKLifecycle) } }
        }
    }

    private companion object {
        const val TAG = "SDKLifecycle"
    }
}
