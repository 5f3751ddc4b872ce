/*
 * The user-agreement step of SDK start-up. With the current version accepted (on an earlier run),
 * the SDK lifecycle moves from Configured to AgreementConfirmed and start-up goes on. Otherwise
 * start-up waits, without reporting, for the player to accept in the terms view the game opens;
 * agreementAgreed then records the acceptance (on the device and as a client log on the server),
 * ends the waiting start-up and confirms, and the caller (InitManager.initAfterAgreementAgreed)
 * reports the outcome.
 */
package com.galnotra.sdk.bloc

import android.app.Activity
import com.galnotra.sdk.compliance.useragreement.internal.UserAgreementStateStore
import com.galnotra.sdk.compliance.useragreement.internal.logcollect.ClientLogCollector
import com.galnotra.sdk.lifecycle.SDKLifecycle
import com.galnotra.sdk.lifecycle.SDKLifecycleNotifier
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job

class AgreementBLoC(private val sdkLifecycle: SDKLifecycleNotifier) {
    companion object {
        const val AGREEMENT_ID = "user_agreement"
        const val AGREEMENT_VERSION = 1L
    }

    @Volatile
    private var waiting: Job? = null

    /** Whether start-up waits for the agreement. */
    val isWaiting: Boolean get() = waiting?.isActive == true

    @Volatile
    private var agreedEarly = false

    /** The player accepted in the terms view before start-up asked: start-up records it when it gets there. */
    fun agreeBeforeAsked() {
        agreedEarly = true
    }

    suspend fun invokeAgreement(activity: Activity?, onAgreed: () -> Unit): Result<*> {
        if (agreedEarly) return agreementAgreed().onSuccess { onAgreed() }
        if (!UserAgreementStateStore.didUserAccept(AGREEMENT_ID, AGREEMENT_VERSION)) {
            waiting = currentCoroutineContext().job
            awaitCancellation()
        }
        return confirm().onSuccess { onAgreed() }
    }

    /** The player accepted the agreement in the terms view. */
    suspend fun agreementAgreed(): Result<*> {
        UserAgreementStateStore.setUserAccepted(AGREEMENT_ID, AGREEMENT_VERSION, true)
        ClientLogCollector.reportAgreement(AGREEMENT_ID, AGREEMENT_VERSION, true)
        waiting?.cancel()
        waiting = null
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
