/*
 * Hands out one shared XLogProxy and initializes it lazily: each getInstance call reads
 * SDKConfig.application and, when it is set and is not the one last used, passes it to init under
 * a lock. Before the Application exists, the service comes back uninitialized.
 */
package com.galnotra.sdk.common.offline.log

import android.app.Application
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.offline.log.xlog.XLogProxy

/** The offline log service; it starts itself once the SDK has its Application. */
object XLogFactory {
    private val service = XLogProxy()

    @Volatile
    private var startedWith: Application? = null

    @JvmStatic
    fun getInstance(): XLogService {
        val app = SDKConfig.application
        if (app != null && app !== startedWith) {
            synchronized(this) {
                // Checked again inside the lock so that two racing callers run init only once per
                // Application.
                if (app !== startedWith) {
                    startedWith = app
                    service.init(app)
                }
            }
        }
        return service
    }
}
