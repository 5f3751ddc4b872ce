/*
 * Lets other modules (parkway) use the network-diagnosis module without depending on its types.
 */
package com.galnotra.sdk.diagnosis

import com.galnotra.sdk.httpkit.HostOverride
import com.galnotra.sdk.llhdiagnosis.LLHNetworkDiagnosis
import com.galnotra.sdk.llhdiagnosis.LLHNetworkDiagnosisCallback
import java.net.URI

object DiagnosisReflect {
    /** Runs the block once diagnosis is set up (at once if it is); false when it cannot be taken. */
    fun runWhenValid(key: String, block: () -> Unit): Boolean {
        LLHNetworkDiagnosis.runWhenValid(key, block)
        return true
    }

    fun cancelPending(key: String) = LLHNetworkDiagnosis.cancelPending(key)

    fun mtr(url: String, callback: (String, String) -> Unit) =
        LLHNetworkDiagnosis.mtr(URI(HostOverride.rewrite(url)).host ?: url, LLHNetworkDiagnosisCallback { type, ret -> callback(type, ret) })

    fun http(url: String, callback: (String, String) -> Unit) =
        LLHNetworkDiagnosis.http(url, LLHNetworkDiagnosisCallback { type, ret -> callback(type, ret) })
}
