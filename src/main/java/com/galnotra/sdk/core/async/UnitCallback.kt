package com.galnotra.sdk.core.async

import android.content.Intent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

private const val EXTRA_UNIT_CALLBACK = "unit_callback_key"
private val unitCallbacks = ConcurrentHashMap<String, ResultCallback<*, Unit>>()

/** Keeps the callback for the screen the intent starts; the intent carries only its key. */
fun Intent.putUnitCallback(callback: ResultCallback<Nothing, Unit>?): Intent {
    if (callback != null) {
        val key = UUID.randomUUID().toString()
        unitCallbacks[key] = callback
        putExtra(EXTRA_UNIT_CALLBACK, key)
    }
    return this
}

/** Takes the callback that putUnitCallback kept for this intent (once). */
@Suppress("UNCHECKED_CAST")
fun Intent.getUnitCallback(): ResultCallback<Any?, Unit>? =
    getStringExtra(EXTRA_UNIT_CALLBACK)?.let { unitCallbacks.remove(it) } as ResultCallback<Any?, Unit>?
