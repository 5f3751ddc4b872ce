/*
 * Tests ParkwayConfigManager, which fetches the parkway config and its report file for an env id.
 * It keeps the pair with a timestamp in a local cache and consults ParkwayConfigValidator to
 * decide when to fetch again. The tests cover the first fetch and cache reuse, failover across
 * three config hosts, fallback to the cache, error codes when there is no cache, staging kept
 * apart from production, and polling both on demand and on app foreground. They also cover
 * background probes after a failed fetch and the validator rules. CommonEndpoints.setParkwayDown
 * switches the config endpoint off, and tearDown switches it back on.
 */
package com.galnotra.sdk.parkway

import android.app.Application
import com.galnotra.sdk.base.config.SDKConfig
import com.galnotra.sdk.base.model.LLHSDKEnvironment
import com.galnotra.sdk.common.util.SPUtil
import com.galnotra.sdk.core.bean.ParkWayInfo
import com.galnotra.sdk.core.bean.ReportJsonInfo
import com.galnotra.sdk.llhdiagnosis.LLHNetworkDiagnosis
import android.app.Activity
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.CommonEndpoints
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ParkwayConfigManagerTest {
    private lateinit var server: StubServer
    private val prod = ParkwayConfigParams("1001", LLHSDKEnvironment.PRODUCTION)
    private val staging = ParkwayConfigParams("1001", LLHSDKEnvironment.STAGING)

    @Before
    fun setUp() {
        SDKConfig.init(RuntimeEnvironment.getApplication(), false)
        server = StubServer.start()
    }

    @After
    fun tearDown() = CommonEndpoints.setParkwayDown(false)

    /**
     * Only config traffic counts, so other requests hitting the stub server do not disturb the
     * request counts.
     */
    private fun parkwayRequests() = server.requests().filter { it.path.startsWith("/park/parkway/") }

    /**
     * Returns the GetParkwayConfigException that getConfig throws. fail returns normally as far as
     * the compiler knows, so the final throw is what satisfies the return type.
     */
    private fun failure(params: ParkwayConfigParams): GetParkwayConfigException {
        try {
            runBlocking { ParkwayConfigManager.getConfig(params, 3000, 3000) }
        } catch (e: GetParkwayConfigException) {
            return e
        }
        fail("no exception")
        throw AssertionError()
    }

    @Test
    fun startLoadsTheConfigFromTheServerCachesItAndUsesTheCacheAfterwards() = runBlocking {
        val before = parkwayRequests().size
        // The first fetch downloads both the config and the _report file from config-gl.example,
        // each with a non-empty v query parameter.
        val config = ParkwayConfigManager.getConfig(prod, 3000, 3000)
        val info = config.parkwayConfig!!
        assertEquals(CommonEndpoints.appId("1001"), info.appInfo?.appId)
        assertEquals(listOf(server.url()), info.hostInfo?.sdkHostList)
        assertEquals("network", config.tag)
        val fetched = parkwayRequests().drop(before)
        assertEquals(setOf("/park/parkway/1001.json", "/park/parkway/1001_report.json"), fetched.map { it.path }.toSet())
        assertTrue(fetched.all { it.host == "config-gl.example" && it.query["v"]!!.isNotEmpty() })
        // The report's adkitGreyScale is copied into SPUtil under use_ad_kit; -1 is only the
        // default used when the key is absent.
        assertEquals(config.reportConfig!!.adkitGreyScale, SPUtil.getInt("use_ad_kit", -1))
        assertFalse(ParkwayConfigManager.shouldUpdateConfig(prod))

        // Even with the second argument cut to 5, the call is served from cache: no new request is
        // made and the timestamp is unchanged.
        val cached = ParkwayConfigManager.getConfig(prod, 5, 3000)
        assertEquals(fetched.size, parkwayRequests().size - before)
        assertEquals(info, cached.parkwayConfig)
        assertEquals(config.timestamp, cached.timestamp)
    }

    @Test
    fun aFailedFetchFallsBackToAValidCacheElseFailsWithTheServerStatus() {
        assertTrue(ParkwayConfigManager.shouldUpdateConfig(prod))
        CommonEndpoints.setParkwayDown(true)
        // With no cache and every host down, the failure carries error code 10002503.
        assertEquals("10002503", failure(prod).errCode)
        // each of the three hosts was tried
        assertEquals(setOf("config-gl.example", "config-gl-bak.example", "203.0.113.10"),
            parkwayRequests().mapNotNull { it.host }.toSet())

        CommonEndpoints.setParkwayDown(false)
        val good = runBlocking { ParkwayConfigManager.getConfig(prod, 3000, 3000) }
        CommonEndpoints.setParkwayDown(true)
        val fallback = runBlocking { ParkwayConfigManager.getConfig(prod, 3000, 3000) }
        // Once a valid pair is cached, a failed fetch returns that same pair instead of throwing.
        assertEquals(good, fallback)
    }

    @Test
    fun stagingUsesThePreConfigAndNeverTheProductionCache() {
        runBlocking { ParkwayConfigManager.getConfig(prod, 3000, 3000) }
        // A cached production config does not satisfy staging.
        assertTrue(ParkwayConfigManager.shouldUpdateConfig(staging))
        CommonEndpoints.setParkwayDown(true)
        // Staging reports its own code, 30010008, when the fetch fails.
        assertEquals("30010008", failure(staging).errCode)

        CommonEndpoints.setParkwayDown(false)
        val pre = runBlocking { ParkwayConfigManager.getConfig(staging, 3000, 3000) }
        assertEquals("pre", pre.parkwayConfig?.metaInfo?.environment)
        // Staging configs are requested under the pre/ path, and the result's environment reads
        // "pre".
        assertEquals("/park/parkway/pre/1001.json", parkwayRequests().last { !it.path.endsWith("_report.json") }.path)
        assertFalse(ParkwayConfigManager.shouldUpdateConfig(staging))
    }

    @Test
    fun pollingRefetchesAndReplacesTheCache() = runBlocking {
        SDKConfig.initConfiguration(com.galnotra.sdk.base.model.LLHConfiguration().apply { setEnvId("1001") })
        val first = ParkwayConfigManager.getConfig(prod, 3000, 3000)
        // Sleeping gives the polled pair a later millisecond timestamp; without it both could
        // share one and the strict comparison below could fail.
        Thread.sleep(5)
        val before = parkwayRequests().size
        ParkwayConfigManager.pollOnce()
        // One poll fetches exactly two files: the config and its report.
        assertEquals(2, parkwayRequests().size - before)
        assertTrue(ParkwayConfigManager.getConfig(prod, 5, 3000).timestamp > first.timestamp)
    }

    @Test
    fun comingToTheForegroundStartsPollingAndGoingAwayStopsIt() {
        SDKConfig.initConfiguration(com.galnotra.sdk.base.model.LLHConfiguration().apply { setEnvId("2002") })
        // Android creates the manifest's providers at process start; Robolectric does not.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        ParkwayConfigManager.scheduleRemoteConfigPolling()
        shadowOf(Looper.getMainLooper()).idle()
        // Resuming an activity brings the process to the foreground, which is expected to trigger
        // a fetch of 2002.json.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val deadline = System.currentTimeMillis() + 10_000
        while (parkwayRequests().none { it.path == "/park/parkway/2002.json" } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(parkwayRequests().any { it.path == "/park/parkway/2002.json" })
        activity.pause().stop()
        // ProcessLifecycleOwner sends its pause and stop after a delay, so the looper is advanced
        // one second before the state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }

    @Test
    fun aFailedFetchWithoutCacheProbesEveryParkwayHostThroughTheStandIn() {
        LLHNetworkDiagnosis.setUtdid(RuntimeEnvironment.getApplication(), "device-1")
        CommonEndpoints.setParkwayDown(true)
        failure(ParkwayConfigParams("3003", LLHSDKEnvironment.PRODUCTION))
        val deadline = System.currentTimeMillis() + 10_000
        // Probes are the requests for 3003.json that carry no host; three are awaited, one per
        // parkway host.
        fun probes() = parkwayRequests().filter { it.host == null && it.path == "/park/parkway/3003.json" }
        while (probes().size < 3 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(3, probes().size)
    }

    @Test
    fun aConfigNeedsItsIdsAndTheCredentialsOfEveryLoginSwitchedOnAndExpiresAfterSevenDays() {
        val v = ParkwayConfigValidator()
        val now = System.currentTimeMillis()
        // Wraps a ParkWayInfo with report version 1 and tag "network", stamped now unless a time
        // is given.
        fun pair(info: ParkWayInfo, time: Long = now) = ConfigPair(info, ReportJsonInfo(1), time, "network")
        val google = ParkWayInfo(ParkWayInfo.MetaInfo("prod"), ParkWayInfo.AppInfo("1", "g"), ParkWayInfo.PackInfo("p"),
            featureSwitch = ParkWayInfo.FeatureSwitch(loginGooglePalyGamesServices = 1))
        // featureSwitch turns on loginGooglePalyGamesServices, so the config stays invalid until a
        // ParkWayInfo.Google value is present.
        assertFalse(v.validate(pair(google)))
        val ok = google.copy(google = ParkWayInfo.Google("client"))
        assertTrue(v.validate(pair(ok)))
        // A blank second AppInfo field makes the config invalid.
        assertFalse(v.validate(pair(ok.copy(appInfo = ParkWayInfo.AppInfo("1", " ")))))
        assertFalse(v.shouldUpdate(pair(ok), LLHSDKEnvironment.PRODUCTION))
        // A fresh pair still counts as needing an update under STAGING.
        assertTrue(v.shouldUpdate(pair(ok), LLHSDKEnvironment.STAGING))
        // 86_400_000 ms is one day, so 8 days is 691,200,000 ms, past the seven-day limit.
        assertTrue(v.shouldUpdate(pair(ok, now - 8 * 86_400_000L), LLHSDKEnvironment.PRODUCTION))
        // A timestamp of zero is not treated as expired.
        assertFalse(v.shouldUpdate(pair(ok, 0), LLHSDKEnvironment.PRODUCTION))
    }
}
