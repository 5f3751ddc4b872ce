/*
 * Registers as a lifecycle interceptor with extra-high priority that observes only the
 * AgreementConfirmed state and does its work in beforeStateChange.
 */
package com.galnotra.sdk.interceptor

import com.galnotra.sdk.common.util.InstallIdManager
import com.galnotra.sdk.common.util.LLog
import com.galnotra.sdk.lifecycle.SDKLifecycle
import com.galnotra.sdk.lifecycle.SDKLifecycleInterceptor

/**
 * 在切换到 AgreementConfirmed 状态前预先生成 install_id。
 *
 * 说明：
 * - install_id 的实际生成/读取统一由 [InstallIdManager.generateIfAbsent] 内部完成。
 * - 这里只做“触发”，不要求返回值。
 */
class InstallIdInterceptor : SDKLifecycleInterceptor {

    override fun getPriority(): Int =
        SDKLifecycleInterceptor.priority_Extra_High

    override fun getObserveStates(): Array<SDKLifecycle.State> =
        arrayOf(SDKLifecycle.State.AgreementConfirmed)

    override fun beforeStateChange(
        data: SDKLifecycleInterceptor.StateChangeData,
        sdkLifecycle: SDKLifecycle
    ) {
        // This guard keeps the work limited to AgreementConfirmed even if the method is called for
        // another state.
        if (data.newState != SDKLifecycle.State.AgreementConfirmed) return

        // runCatching catches every failure, which is logged, so beforeStateChange itself never
        // throws.
        runCatching {
            InstallIdManager.generateIfAbsent(sdkLifecycle.sdkContext.application)
        }.onFailure {
            LLog.e("InstallIdInterceptor", "generate install_id error", it)
        }
    }
}
