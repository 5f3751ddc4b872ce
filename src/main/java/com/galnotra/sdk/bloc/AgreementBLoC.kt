/*
 * The user-agreement step of SDK start-up. The agreement is shown by the terms view the game opens
 * (LilithSDK.startProtocolViewV2Confirm); start-up does not wait for it. Once the current version
 * is accepted (now, or on an earlier run) the SDK lifecycle moves from Configured to
 * AgreementConfirmed and onAgreed runs.
 */
package com.galnotra.sdk.bloc

import android.app.Activity
import com.galnotra.sdk.compliance.useragreement.internal.UserAgreementStateStore
import com.galnotra.sdk.lifecycle.SDKLifecycle
import com.galnotra.sdk.lifecycle.SDKLifecycleNotifier

class AgreementBLoC(private val sdkLifecycle: SDKLifecycleNotifier) {
    companion object {
        const val AGREEMENT_ID = "user_agreement"
        const val AGREEMENT_VERSION = 1L
    }

    suspend fun invokeAgreement(activity: Activity?, onAgreed: () -> Unit): Result<*> {
        if (!UserAgreementStateStore.didUserAccept(AGREEMENT_ID, AGREEMENT_VERSION)) return Result.success(Unit)
        return confirm().onSuccess { onAgreed() }
    }

    /** The user accepted the agreement in the terms view. */
    suspend fun agreementAgreed(): Result<*> {
        UserAgreementStateStore.setUserAccepted(AGREEMENT_ID, AGREEMENT_VERSION, true)
        return confirm()
    }

    private suspend fun confirm(): Result<Unit> {
        if (sdkLifecycle.lifecycleState >= SDKLifecycle.State.AgreementConfirmed) return Result.success(Unit)
        return sdkLifecycle.runTransaction {
            it.checkState(SDKLifecycle.State.Configured, "SDK not configured.")
            it.setCurrentStateAsync(SDKLifecycle.State.AgreementConfirmed, AGREEMENT_VERSION)
        }
    }
}
