/*
 * Drives SDKLifecycle through its states with runTransaction and checks what happens around each
 * change. The install id from InstallIdManager appears only once AgreementConfirmed is reached.
 * Interceptors that observe a state are called before and after the change, in priority order. A
 * transaction that throws returns a failed Result instead of propagating, and any state it set is
 * rolled back. setUp builds a fresh SDKLifecycle for each test over the shared ThreadManager
 * instance.
 */
package com.galnotra.sdk.lifecycle

import android.app.Application
import android.os.Looper
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.manager.ThreadManager
import com.galnotra.sdk.common.util.InstallIdManager
import com.galnotra.sdk.context.SDKContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SDKLifecycleTest {
    private lateinit var lifecycle: SDKLifecycle

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        SDKConfig.init(app, false)
        lifecycle = SDKLifecycle(object : SDKContext {
            override val application: Application = app
            // A getter rather than an initializer, because the lateinit field is assigned only
            // after the SDKLifecycle constructor returns. Reading it eagerly here would throw
            // UninitializedPropertyAccessException.
            override val lifecycle: SDKLifecycle get() = this@SDKLifecycleTest.lifecycle
            override val threadManager = ThreadManager.getInstance()
        })
    }

    /**
     * Blocks on one transaction and ignores the Result; tests that expect a failure call
     * runTransaction directly so they can inspect it.
     */
    private fun move(state: SDKLifecycle.State) = runBlocking {
        lifecycle.runTransaction { it.setCurrentStateAsync(state, null) }
    }

    @Test
    fun theInstallIdIsMadeBeforeTheAgreementIsConfirmed() {
        move(SDKLifecycle.State.Initialized)
        move(SDKLifecycle.State.Configured)
        // Before agreement the id reads as an empty string. Afterwards it must be 16 hex digits,
        // 15 hex digits and a decimal number, joined by underscores.
        assertEquals("", InstallIdManager.get())
        move(SDKLifecycle.State.AgreementConfirmed)
        assertTrue(InstallIdManager.get().matches(Regex("[0-9a-f]{16}_[0-9a-f]{15}_\\d+")))
    }

    @Test
    fun interceptorsHearTheirStatesByPriorityBeforeAndAfterTheChange() {
        val heard = mutableListOf<String>()
        fun interceptor(name: String, priority: Int) = object : SDKLifecycleInterceptor {
            override fun getPriority() = priority
            // Both interceptors watch only Configured, so the moves to Initialized and the
            // rolled-back Configuring add nothing to heard.
            override fun getObserveStates() = arrayOf(SDKLifecycle.State.Configured)
            override fun beforeStateChange(data: SDKLifecycleInterceptor.StateChangeData, sdkLifecycle: SDKLifecycle) {
                heard += "before $name ${sdkLifecycle.lifecycleState}->${data.newState}"
            }
            override fun onStateChanged(data: SDKLifecycleInterceptor.StateChangeData, sdkLifecycle: SDKLifecycle) {
                heard += "after $name ${sdkLifecycle.lifecycleState} ${data.data}"
            }
        }
        lifecycle.addLifecycleInterceptor(interceptor("low", 0))
        lifecycle.addLifecycleInterceptor(interceptor("high", SDKLifecycleInterceptor.priority_Extra_High))
        move(SDKLifecycle.State.Initialized)
        // checkState fails because the state is still Initialized, so the block stops before
        // setCurrentStateAsync and "skipped" never reaches an interceptor.
        val failed = runBlocking {
            lifecycle.runTransaction {
                it.checkState(SDKLifecycle.State.Configuring, "not configuring")
                it.setCurrentStateAsync(SDKLifecycle.State.Configured, "skipped")
            }
        }
        assertEquals("not configuring", failed.exceptionOrNull()?.message)
        val rolledBack = runBlocking {
            lifecycle.runTransaction {
                it.setCurrentStateAsync(SDKLifecycle.State.Configuring, null)
                error("fetch failed")
            }
        }
        assertTrue(rolledBack.isFailure)
        // The Configuring state set inside the failed block is undone, leaving the state as it was
        // before the transaction.
        assertEquals(SDKLifecycle.State.Initialized, lifecycle.lifecycleState)
        runBlocking { lifecycle.runTransaction { it.setCurrentStateAsync(SDKLifecycle.State.Configured, "cfg") } }
        // Idling the main looper runs anything the change posted there before the list is
        // compared.
        shadowOf(Looper.getMainLooper()).idle()
        // Before-hooks see the old state with the target in data; after-hooks see the new state
        // and the data "cfg". In each phase the priority_Extra_High interceptor runs ahead of the
        // priority 0 one.
        assertEquals(listOf("before high Initialized->Configured", "before low Initialized->Configured",
            "after high Configured cfg", "after low Configured cfg"), heard)
    }
}
