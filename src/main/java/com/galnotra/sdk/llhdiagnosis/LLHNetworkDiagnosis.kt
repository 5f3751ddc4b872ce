/*
 * Network diagnosis probes (dns, ping, mtr, tcp ping, http, tag). Each probe runs on a background
 * thread and hands its result to the callback as JSON text, stamped with the device id
 * (setUtdid), the extensions (e.g. the user id) and the last tag. The module is valid once the
 * device id is set; work submitted with runWhenValid before that waits under its key.
 * Path tracing needs raw sockets, which a JVM app has not: mtr reports the destination hop only.
 */
package com.galnotra.sdk.llhdiagnosis

import android.content.Context
import com.galnotra.sdk.httpkit.HostOverride
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object LLHNetworkDiagnosis {
    private const val TIMEOUT_MS = 3000
    /**
     * A cached pool hands each probe an idle or a new thread, so a slow probe never queues the
     * others; daemon threads do not keep the process alive.
     */
    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "llh-diagnosis").apply { isDaemon = true } }
    private val extensions = ConcurrentHashMap<String, String>()
    /**
     * Blocks waiting for the module to become valid, one per key; a later runWhenValid with the
     * same key replaces the earlier block.
     */
    private val pending = ConcurrentHashMap<String, () -> Unit>()

    @Volatile
    private var utdid: String? = null

    @Volatile
    private var multiplePorts = false

    @Volatile
    private var currentTag = ""

    val isValid: Boolean
        get() = utdid != null

    /**
     * Marks the module valid, then takes each waiting block out of pending and runs it on the
     * executor. remove returns null for a key that cancelPending took first, and mapNotNull drops
     * it, so each block runs at most once.
     */
    fun setUtdid(context: Context, deviceId: String) {
        utdid = deviceId
        val waiting = pending.keys.mapNotNull { pending.remove(it) }
        waiting.forEach { executor.execute(it) }
    }

    fun setMultiplePortsDetect(enable: Boolean) {
        multiplePorts = enable
    }

    fun updateExtensions(ext: Map<String, String>) {
        extensions.putAll(ext)
    }

    /** Runs the block now when valid, else keeps it (one per key) until setUtdid. */
    fun runWhenValid(key: String, block: () -> Unit) {
        if (isValid) executor.execute(block) else pending[key] = block
    }

    fun cancelPending(key: String) {
        pending.remove(key)
    }

    fun dns(domain: String, tag: String, callback: LLHNetworkDiagnosisCallback) = probe("dns", callback) {
        put("domain", domain).put("tag", tag)
        val start = System.nanoTime()
        // getAllByName throws for an unknown host; probe then adds error beside the domain already
        // put, with no ips or time_ms.
        put("ips", JSONArray(InetAddress.getAllByName(domain).map { it.hostAddress }))
        put("time_ms", elapsed(start))
    }

    fun ping(host: String, callback: LLHNetworkDiagnosisCallback) = probe("ping", callback) {
        val address = InetAddress.getByName(host)
        put("host", host).put("ip", address.hostAddress)
        // Three tries, each up to TIMEOUT_MS, and only answered tries give a time. Example: 12 ms,
        // no answer, then 18 ms gives received 2 and avg_ms 15.0; with no answer at all avg_ms is
        // left out.
        val times = (1..3).mapNotNull {
            val start = System.nanoTime()
            if (address.isReachable(TIMEOUT_MS)) elapsed(start) else null
        }
        put("sent", 3).put("received", times.size)
        if (times.isNotEmpty()) put("avg_ms", times.average())
    }

    fun mtr(host: String, callback: LLHNetworkDiagnosisCallback) = probe("mtr", callback) {
        val address = InetAddress.getByName(host)
        val start = System.nanoTime()
        val reached = address.isReachable(TIMEOUT_MS)
        val hop = JSONObject().put("ip", address.hostAddress).put("reached", reached)
        if (reached) hop.put("rtt_ms", elapsed(start))
        put("host", host).put("hops", JSONArray().put(hop))
    }

    fun tcpPing(request: IDiagnosis.TCPPingRequest, callback: LLHNetworkDiagnosisCallback) = probe("tcpping", callback) {
        put("domain", request.domain)
        // The linked set keeps order and drops repeats: requested port 443 with multiple ports on
        // gives 443, then 80.
        val ports = if (multiplePorts) linkedSetOf(request.port, 80, 443) else linkedSetOf(request.port)
        val results = JSONArray()
        for (port in ports) {
            val r = JSONObject().put("port", port)
            try {
                Socket().use { socket ->
                    val start = System.nanoTime()
                    socket.connect(InetSocketAddress(request.domain, port), TIMEOUT_MS)
                    r.put("connect_ms", elapsed(start))
                    // The payload goes to the requested port only. received is the count from one
                    // read, or -1 when the peer closed first. A read timeout lands in the catch,
                    // so the entry keeps connect_ms and gains error.
                    if (request.payload.isNotEmpty() && port == request.port) {
                        socket.soTimeout = TIMEOUT_MS
                        socket.getOutputStream().write(request.payload.toByteArray())
                        socket.getOutputStream().flush()
                        r.put("received", socket.getInputStream().read(ByteArray(4096)))
                    }
                }
            } catch (e: Exception) {
                r.put("error", e.toString())
            }
            results.put(r)
        }
        put("ports", results)
    }

    fun http(url: String, callback: LLHNetworkDiagnosisCallback) = probe("http", callback) {
        put("url", url)
        val start = System.nanoTime()
        // openConnection does not connect, so the timeouts set below apply to responseCode. That
        // call connects and waits for the status line, so time_ms covers connect plus headers.
        val conn = URL(HostOverride.rewrite(url)).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            put("status", conn.responseCode).put("time_ms", elapsed(start))
        } finally {
            conn.disconnect()
        }
    }

    fun tag(tag: String, callback: LLHNetworkDiagnosisCallback) = probe("tag", callback) {
        // The body runs before probe stamps the result, so this result and every later probe carry
        // the new tag.
        currentTag = tag
    }

    /**
     * Runs body on a pool thread against a fresh JSONObject; fields put before an exception stay,
     * with error added. Each result is then stamped with utdid (empty until setUtdid), currentTag
     * and a snapshot of extensions. The callback is called once, on that pool thread.
     */
    private fun probe(type: String, callback: LLHNetworkDiagnosisCallback, body: JSONObject.() -> Unit) {
        executor.execute {
            val result = JSONObject()
            try {
                result.body()
            } catch (e: Exception) {
                result.put("error", e.toString())
            }
            result.put("utdid", utdid ?: "").put("tag", currentTag).put("extensions", JSONObject(extensions.toMap()))
            callback.onComplete(type, result.toString())
        }
    }

    /**
     * Whole milliseconds, truncated: 2_999_999 ns gives 2.
     */
    private fun elapsed(startNanos: Long) = (System.nanoTime() - startNanos) / 1_000_000
}
