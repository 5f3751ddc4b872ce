package com.galnotra.sdk.base.manager

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The SDK's background executor for short tasks (decoding, disk, retries). */
class ThreadManager private constructor() {
    val shortTaskExecutor: Executor = Executors.newCachedThreadPool { r ->
        Thread(r, "sdk-short-task").apply { isDaemon = true }
    }

    companion object {
        private val instance = ThreadManager()

        @JvmStatic
        fun getInstance(): ThreadManager = instance
    }
}
