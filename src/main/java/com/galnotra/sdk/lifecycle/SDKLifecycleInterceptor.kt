package com.galnotra.sdk.lifecycle

/**
 * Hears of the SDK lifecycle moving to one of its observed states: beforeStateChange runs before
 * the state is set (higher priority first), onStateChanged after it, on the main thread.
 */
interface SDKLifecycleInterceptor {
    fun getPriority(): Int = priority_Normal

    fun getObserveStates(): Array<SDKLifecycle.State>

    fun beforeStateChange(data: StateChangeData, sdkLifecycle: SDKLifecycle) {}

    fun onStateChanged(data: StateChangeData, sdkLifecycle: SDKLifecycle) {}

    class StateChangeData(val oldState: SDKLifecycle.State, val newState: SDKLifecycle.State, val data: Any?)

    companion object {
        const val priority_Normal = 0
        const val priority_Extra_High = 100
    }
}
