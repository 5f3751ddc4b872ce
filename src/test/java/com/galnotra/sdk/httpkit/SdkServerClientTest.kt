/*
 * Exercises the SDK HTTP client from OkHttpDefaults.sdkServerClient() and from HttpsEngine against
 * a StubServer started for each test. SDKConfig.configParams.sdkHostList decides which hosts a
 * request actually reaches, whatever host its URL names. The tests check failover across that
 * list, the error raised once every host has failed, that a 404 comes back without retries, and
 * the network_monitor line written to the offline log. Each test sets its own host list. tearDown
 * empties the list and switches the parkway endpoint back on, because SDKConfig and
 * CommonEndpoints state outlives a single test.
 */
package com.galnotra.sdk.httpkit

import android.app.Application
import com.galnotra.sdk.base.config.SDKConfig
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import android.os.Bundle
import com.galnotra.sdk.base.network.HttpsEngine
import com.galnotra.sdk.common.offline.log.XLogFactory

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkServerClientTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        SDKConfig.init(RuntimeEnvironment.getApplication(), false)
        server = StubServer.start()
    }

    @After
    fun tearDown() {
        StubServer.start()
        CommonEndpoints.setParkwayDown(false)
        SDKConfig.configParams.sdkHostList = emptyList()
    }

    /**
     * Runs the request synchronously on the SDK client. Callers close the response through use or
     * close, so connections are released between calls.
     */
    private fun get(url: String) = OkHttpDefaults.sdkServerClient().newCall(Request.Builder().url(url).build()).execute()

    @Test
    fun sdkRequestsFailOverToTheNextHostAndKeepTheOneThatAnswered() {
        System.clearProperty(HostOverride.PROPERTY)
        val port = server.url().substringAfterLast(':')
        SDKConfig.configParams.sdkHostList = listOf("http://127.0.0.2", "http://127.0.0.1")
        get("http://sdk.example:$port/park/parkway/1001.json").use { assertEquals(200, it.code) }
        val started = System.nanoTime()
        get("http://sdk.example:$port/park/parkway/1001.json").use { assertEquals("127.0.0.1", it.request.url.host) }
        assertTrue(System.nanoTime() - started < 1_000_000_000L)
    }

    @Test
    fun theStandInSeesTheHostFailoverPickedAndEveryHostIsTriedTwice() {
        val hosts = listOf("sdk-gl.example", "sdk-gl-bak.example")
        SDKConfig.configParams.sdkHostList = hosts.map { "https://$it" }
        get("https://any.example/park/parkway/1001.json").use { assertEquals(200, it.code) }
        // The stub server records the host each request was aimed at, so the call to any.example
        // shows up under one of the listed hosts.
        assertTrue(server.requests().last().host in hosts)

        CommonEndpoints.setParkwayDown(true)
        val before = server.requests().size
        try {
            get("https://any.example/park/parkway/1001.json").close()
            fail("no exception")
        } catch (e: IOException) {
            // When the last host has failed, the client gives up with an IOException carrying
            // exactly this message.
            assertEquals("All hosts retry failed", e.message)
        }
        val tried = server.requests().drop(before).map { it.host }
        assertEquals(hosts.toSet(), tried.toSet())
        // Counts attempts per host: for example [a, a, b, b] groups to {a=2, b=2}, whose values
        // are [2, 2].
        assertEquals(listOf(2, 2), tried.groupingBy { it }.eachCount().values.toList())
        // The first two attempts go to the same host, so a host is retried once before the next
        // one is used.
        assertEquals(tried[0], tried[1])

        val sent = server.requests().size
        get("https://any.example/no/endpoint").use { assertEquals(404, it.code); assertTrue(it.body!!.string().contains("no endpoint")) }
        // A 404 is an answer rather than a failure, so exactly one request is sent and there is no
        // retry.
        assertEquals(sent + 1, server.requests().size)
    }

    @Test
    fun everySdkRequestLeavesItsDurationAndUrlWithoutQueryInTheLog() {
        SDKConfig.configParams.sdkHostList = listOf(server.url())
        val done = CountDownLatch(1)
        // The path carries the query sig=abc, and the log line checked below must show the URL
        // without it.
        HttpsEngine.getInstance().postJson("/park/log/upload/monitor?sig=abc", mapOf("a" to 1), null, object : HttpsEngine.HttpRequestListener {
            override fun onSuccess(errCode: Int, originalJSON: String?, extra: Bundle?) = done.countDown()
            override fun onFail(errCode: Int, e: Exception?, extra: Bundle?) = done.countDown()
        })
        // Either callback counts the latch down, so this waits for the call to finish, not for it
        // to succeed.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        val app = RuntimeEnvironment.getApplication()
        val zip = XLogFactory.getInstance().zipLog(app, "monitor")!!
        val log = ZipFile(zip).use { z -> z.entries().toList().joinToString("\n") { String(z.getInputStream(it).readBytes()) } }
        // The path must be followed directly by ',' or '}', so a URL still ending in ?sig=abc
        // would not match. Regex.escape makes the dots and colon of the server URL literal.
        assertTrue(log, Regex("message = network_monitor, tag = Network, params = \\{.*request_url=${Regex.escape(server.url())}/park/log/upload/monitor[,}]").containsMatchIn(log))
        assertTrue(log.contains("request_duration="))
    }
}
