/*
 * Drives InitManager's start path against a local StubServer. The path covers fetching the
 * park-way config, waiting for the user agreement, reporting through ParkInitCallback and applying
 * park config region overrides. setUp initialises SDKConfig and SDKRuntime with the first
 * configured env id and moves a new SDKLifecycle to Initialized, so start() begins from the state
 * the SDK's init leaves. The callback appends to events, and awaitEvents polls for them while
 * idling the main looper. tearDown cancels the scope and restores the park-way endpoint, host list
 * and appId.
 */
package com.galnotra.sdk.base.strategy

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.galnotra.sdk.base.SDKRuntime
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.LLHConfiguration
import com.galnotra.sdk.bloc.AgreementBLoC
import com.galnotra.sdk.bloc.ParkWayConfigBLoC
import com.galnotra.sdk.common.callback.ParkInitCallback
import com.galnotra.sdk.common.constant.AreaCodeType
import com.galnotra.sdk.common.constant.PublisherType
import com.galnotra.sdk.compliance.useragreement.internal.UserAgreementStateStore
import com.galnotra.sdk.lifecycle.SDKLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.CommonEndpoints
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InitManagerTest {
    private lateinit var server: StubServer
    private lateinit var activity: Activity
    private lateinit var lifecycle: SDKLifecycle
    private val events = mutableListOf<String>()
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope. Dispatchers.Default
     * runs the start work off the test thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val callback = object : ParkInitCallback {
        override fun initSuccess() { events.add("success") }
        override fun initFail(errorCode: String) { events.add("fail $errorCode") }
        // Only the code is recorded, so the tests can match it against the code passed to
        // initFail.
        override fun onInitialized(code: Int, msg: String) { events.add("initialized $code") }
    }

    @Before
    fun setUp() {
        server = StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        SDKConfig.init(app, true)
        SDKRuntime.getInstance().init(app)
        // The !! and [0] require at least one configured env id. ParkWayConfigBLoC later copies
        // SDKConfig.envId from this configuration.
        SDKConfig.initConfiguration(LLHConfiguration().apply { envId = InitManager.parseConfiguredEnvIds()!![0] })
        // a process starts with a new SDK lifecycle, moved to Initialized by the SDK's init
        lifecycle = SDKLifecycle(SDKRuntime.getInstance())
        runBlocking { lifecycle.runTransaction { it.setCurrentStateAsync(SDKLifecycle.State.Initialized, null) } }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        scope.cancel()
        CommonEndpoints.setParkwayDown(false)
        // the SDK settings live for the process: leave none of this start to the next test
        SDKConfig.configParams.sdkHostList = emptyList()
        SDKConfig.configParams.appId = ""
    }

    /**
     * Returns the Job running the start. The last lambda supplies the callback that receives the
     * results.
     */
    private fun start(agreement: AgreementBLoC) = InitManager.initParkWayConfigInfo(activity, scope,
        ParkWayConfigBLoC(lifecycle, LLHConfiguration().apply { envId = SDKConfig.envId }), agreement) { callback }

    /**
     * Gives up after 15 seconds and lets the following asserts report what arrived. Each poll
     * idles the Robolectric main looper so work queued there can run.
     */
    private fun awaitEvents(count: Int) {
        val end = System.currentTimeMillis() + 15_000
        while (events.size < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun startWithAcceptedAgreementReportsSuccessAndLoadsTheServers() {
        // Marking the current agreement version as accepted lets the start skip the wait. Success
        // is reported before initialized 0, the host list becomes the stub server's URL, debug is
        // off and the lifecycle reaches AgreementConfirmed.
        UserAgreementStateStore.setUserAccepted(AgreementBLoC.AGREEMENT_ID, AgreementBLoC.AGREEMENT_VERSION, true)
        start(AgreementBLoC(lifecycle))
        awaitEvents(2)
        assertEquals(listOf("success", "initialized 0"), events)
        assertEquals(listOf(server.url()), SDKConfig.configParams.sdkHostList)
        assertFalse(SDKConfig.isDebug())
        assertEquals(SDKLifecycle.State.AgreementConfirmed, lifecycle.lifecycleState)
    }

    @Test
    fun configFailureReportsItsCode() {
        CommonEndpoints.setParkwayDown(true)
        start(AgreementBLoC(lifecycle))
        awaitEvents(2)
        // The failure code must reappear in onInitialized, parsed as an int or -1 if it is not
        // numeric, and it must not be 0.
        assertTrue(events[0].startsWith("fail "))
        val code = events[0].removePrefix("fail ")
        assertEquals("initialized " + (code.toIntOrNull() ?: -1), events[1])
        assertNotEquals("fail 0", events[0])
    }

    @Test
    fun freshInstallWaitsForTheAgreementThenReportsOnce() {
        val agreement = AgreementBLoC(lifecycle)
        val job = start(agreement)
        val end = System.currentTimeMillis() + 15_000
        // The test polls isWaiting without idling the looper, so nothing must be reported before
        // the agreement is accepted.
        while (!agreement.isWaiting && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(agreement.isWaiting)
        assertTrue(events.isEmpty())
        // Resumes the start from the agreement step.
        InitManager.initAfterAgreementAgreed(scope, agreement) { callback }
        awaitEvents(2)
        // Joining the first job and idling once more lets any late report arrive. Asserting
        // exactly two events then shows the result was reported only once across both entry
        // points.
        runBlocking { job.join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("success", "initialized 0"), events)
        assertTrue(UserAgreementStateStore.didUserAccept(AgreementBLoC.AGREEMENT_ID, AgreementBLoC.AGREEMENT_VERSION))
    }

    @Test
    fun parkConfigRegionOverridesOnlyWhatItNames() {
        SDKConfig.setParkConfigJson("""{"park_server_region":"farlight","park_game_publish_region":"mainland"}""")
        val cfg = LLHConfiguration().apply { publisherType = PublisherType.TYPE_LILITH; areaCodeType = AreaCodeType.TYPE_ABROAD }
        InitManager.applyParkConfigRegionOverride(cfg)
        // The first JSON changes both the publisher and the area.
        assertEquals(PublisherType.TYPE_FARLIGHT, cfg.publisherType)
        assertEquals(AreaCodeType.TYPE_DOMESTIC, cfg.areaCodeType)
        SDKConfig.setParkConfigJson("""{"park_server_region":"Lilith","park_game_publish_region":"vietnam"}""")
        InitManager.applyParkConfigRegionOverride(cfg)
        // After the second JSON the publisher keeps the value from the first call, while the
        // publish region still moves the area to Vietnam.
        assertEquals(PublisherType.TYPE_FARLIGHT, cfg.publisherType)
        assertEquals(AreaCodeType.TYPE_VIETNAM, cfg.areaCodeType)
    }
}
