/*
 * Records how SDK start-up went as a data-platform event ("sdk_initialize", step 1: the parkway
 * config had to be fetched, 2: the cached one was used).
 */
package com.galnotra.sdk

import com.galnotra.sdk.report.LLHReport
import com.galnotra.sdk.report.dap.DAPEvent

object InitializeFunnel {
    @JvmStatic
    fun callInitialize(step: Int) {
        LLHReport.sendDAPEvent(DAPEvent("sdk_initialize").apply { setParams(mapOf("step" to step.toString())) })
    }
}
