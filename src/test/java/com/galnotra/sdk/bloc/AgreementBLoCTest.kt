/*
 * Checks AgreementBLoC against SDKLifecycle. A first start suspends in invokeAgreement until
 * agreementAgreed is called; that moves the lifecycle to AgreementConfirmed, writes the local
 * accept record and posts a signed client log. A second lifecycle then shows that, once the record
 * exists, invokeAgreement completes without waiting.
 */
package com.galnotra.sdk.bloc

import android.app.Application
import com.galnotra.sdk.account.accountSdk
import com.galnotra.sdk.account.waitUntil
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.crypto.LLHCrypto
import com.galnotra.sdk.compliance.useragreement.UserAgreementLocalRecord
import com.galnotra.sdk.lifecycle.SDKLifecycle
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.AccountEndpoints

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AgreementBLoCTest {
    private lateinit var lifecycle: SDKLifecycle

    @Before
    fun setUp() {
        accountSdk()
        lifecycle = SDKLifecycle(SDKRuntime.getInstance())
        // Each test starts with the lifecycle in the Configured state.
        runBlocking { lifecycle.runTransaction { it.setCurrentStateAsync(SDKLifecycle.State.Configured, null) } }
    }

    @Test
    fun firstStartWaitsForTheAgreementWhichIsRecordedAndLoggedSigned() {
        val bloc = AgreementBLoC(lifecycle)
        var agreed = 0
        // Unconfined with UNDISPATCHED runs the coroutine on this thread up to its first
        // suspension, so the assertions right after already see it waiting.
        val start = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { bloc.invokeAgreement(null) { agreed++ } }
        assertTrue(bloc.isWaiting && !start.isCompleted)
        assertFalse(UserAgreementLocalRecord.hasAcceptRecord())

        // After agreeing, the waiting start is cancelled rather than completed, so its onAgree
        // lambda does not run.
        assertTrue(runBlocking { bloc.agreementAgreed() }.isSuccess)
        assertTrue(start.isCancelled && !bloc.isWaiting)
        assertEquals(SDKLifecycle.State.AgreementConfirmed, lifecycle.lifecycleState)
        assertTrue(UserAgreementLocalRecord.hasAcceptRecord())

        waitUntil("the client log") { AccountEndpoints.clientLogs().any { it.optString("app_id") == SDKConfig.configParams.appId } }
        val log = AccountEndpoints.clientLogs().last { it.optString("app_id") == SDKConfig.configParams.appId }
        assertTrue(log.getBoolean("accept"))
        val signed = JSONObject()
        // Rebuilds the signed payload from the log: the non-blank values of these keys in this
        // order, then the timestamp and is_prod. The signature computed over it must match the one
        // in the log.
        for (key in listOf("app_id", "app_version", "install_id", "os_type", "pack_name", "sdk_version")) {
            if (log.optString(key).isNotBlank()) signed.put(key, log.getString(key))
        }
        // is_prod is the inverse of the debug flag.
        signed.put("sdk_timestamp", log.getLong("sdk_timestamp")).put("is_prod", !SDKConfig.isDebug())
        assertEquals(LLHCrypto.generateCryptoSignature(signed.toString())!!.signature, log.getString("sdk_signature"))

        // on the next start the accepted agreement is confirmed at once
        val next = SDKLifecycle(SDKRuntime.getInstance())
        runBlocking { next.runTransaction { it.setCurrentStateAsync(SDKLifecycle.State.Configured, null) } }
        // runBlocking returns because the accept record lets invokeAgreement finish without
        // waiting.
        assertTrue(runBlocking { AgreementBLoC(next).invokeAgreement(null) { agreed++ } }.isSuccess)
        // agreed is 1 because only this second run invoked the callback; the cancelled first start
        // added nothing.
        assertEquals(1, agreed)
        assertEquals(SDKLifecycle.State.AgreementConfirmed, next.lifecycleState)
    }
}
