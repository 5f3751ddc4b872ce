package com.galnotra.sdk.core.async

import kotlinx.coroutines.Job

/** The handle of a running async SDK call. */
class Task(private val job: Job? = null) {
    fun cancel() {
        job?.cancel()
    }
}
