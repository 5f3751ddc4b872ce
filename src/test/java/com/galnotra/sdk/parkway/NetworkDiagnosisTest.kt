/*
 * Runs network diagnosis end to end through IJavaInterface.invoke, the entry that takes a JSON
 * message naming the action. The first call switches diagnosis on; the second passes the probe
 * targets in extra as a JSON string. Results arrive asynchronously as lines on the SDKInterface
 * log tag, which the test polls until they are complete.
 */
package com.galnotra.sdk.parkway

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sh.galvadex.hgame.platform.Platform
import sh.galvadex.hgame.IJavaInterface
import stubs.server.StubServer

/** The game turns on network diagnosis and asks for a manual run (the game's activity in the Platform); the probes reach the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkDiagnosisTest {
    @Test
    fun theGamesDiagnosisRunProbesTheServerAndLogsEveryResult() {
        val server = StubServer.start()
        // A fixed ANDROID_ID lets every result line be checked for it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        Platform.getInstance().initActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        IJavaInterface.invoke("callApp", JSONObject().put("msg", "initNetworkDiagnosis").toString())
        val port = server.url().substringAfterLast(':')
        // Every target points at the local stub server: the TCP port is taken from its URL, and
        // the HTTP probe asks for a path the server records.
        val extra = JSONObject().put("dnsStr", "localhost").put("mtrStr", "127.0.0.1").put("pingStr", "127.0.0.1")
            .put("tcpPingStr", "127.0.0.1").put("portStr", port).put("payloadStr", "")
            .put("httpStr", "https://probe.example/park/parkway/diag.json").put("tagStr", "manual")
        IJavaInterface.invoke("callApp", JSONObject().put("msg", "llhNetworkDiagnosis").put("extra", extra.toString()).toString())

        fun results() = ShadowLog.getLogsForTag("SDKInterface").map { it.msg }.filter { it.startsWith("manualLLHNetwork ") }
        val deadline = System.currentTimeMillis() + 15_000
        // Polls for up to 15 seconds until six result lines exist, idling the main looper on each
        // pass so work posted there can run.
        while (results().size < 6 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Requires exactly six lines, each carrying the device id; on failure the message shows
        // the lines collected.
        assertTrue(results().toString(), results().size == 6 && results().all { "a1b2c3d4e5f60718" in it })
        assertTrue(results().any { it.startsWith("manualLLHNetwork http type:http") && "\"status\":200" in it })
        assertTrue(server.requests().any { it.path == "/park/parkway/diag.json" })
    }
}
