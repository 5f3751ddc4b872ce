/*
 * Builds a per-activity flow of androidx Lifecycle states from the Application-wide activity
 * callbacks. The flow registers one callback set per collection and passes on only that activity's
 * events. It ends itself on DESTROYED, and the callbacks are unregistered whenever the flow closes
 * or its collector is cancelled.
 */
package com.galnotra.sdk.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Lifecycle states of activities that are not LifecycleOwners, from the Application's callbacks. */
class SDKUIState private constructor() {
    /** The states the activity goes through from now on; ends after DESTROYED. */
    fun observeActivityLifecycle(activity: Activity): Flow<Lifecycle.State> = callbackFlow {
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            private fun emit(a: Activity, state: Lifecycle.State) {
                // The check compares object identity, so events from other activities are ignored.
                if (a !== activity) return
                trySend(state)
                if (state == Lifecycle.State.DESTROYED) close()
            }

            override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) = emit(a, Lifecycle.State.CREATED)
            override fun onActivityStarted(a: Activity) = emit(a, Lifecycle.State.STARTED)
            override fun onActivityResumed(a: Activity) = emit(a, Lifecycle.State.RESUMED)
            // Pause and stop map to the states below resumed and started, following androidx's own
            // down-events.
            override fun onActivityPaused(a: Activity) = emit(a, Lifecycle.State.STARTED)
            override fun onActivityStopped(a: Activity) = emit(a, Lifecycle.State.CREATED)
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(a: Activity) = emit(a, Lifecycle.State.DESTROYED)
        }
        // An activity that is already destroyed gets one DESTROYED and an immediate close. Nothing
        // is registered for it.
        if (activity.isDestroyed) {
            trySend(Lifecycle.State.DESTROYED)
            close()
        } else {
            activity.application.registerActivityLifecycleCallbacks(callbacks)
        }
        // Runs on close or on cancellation of the collector. Unregistering callbacks that were
        // never added does no harm on this path.
        awaitClose { activity.application.unregisterActivityLifecycleCallbacks(callbacks) }
    }

    companion object {
        /**
         * A single shared instance, created when the class is first used.
         */
        private val instance = SDKUIState()

        @JvmStatic
        fun getInstance(): SDKUIState = instance
    }
}
