package com.galnotra.sdk.context

import android.app.Application
import com.galnotra.sdk.base.manager.ThreadManager
import com.galnotra.sdk.lifecycle.SDKLifecycle

/** What the SDK hands its modules: the app, the SDK lifecycle and the shared executors. */
interface SDKContext {
    val application: Application
    val lifecycle: SDKLifecycle
    val threadManager: ThreadManager
}
