package com.belreno.android.services

import android.net.Network
import com.belreno.android.probes.EgressEcho
import com.belreno.android.probes.HostedVideoPack
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Discovers the public/egress IP as seen by the backend.
 *
 * Source of truth: a plain `GET /whoami` to the backend. We use a raw
 * HttpURLConnection bound to the given [Network] rather than cronet.
 *
 * Null on timeout/off-network so the caller can still emit a report;
 * the call itself never throws.
 */
class EgressDetector(
    private val network: Network,
    private val timeoutMillis: Int = 3_000,
) {
    /** What the backend's `GET /whoami` echoes back for audit + attach signals. */
    data class Whoami(
        val ip: String?,
        /**
         * The speedtest cohort flag from `/whoami`. See
         * [com.belreno.android.probes.EgressEcho.parseSpeedtestAb].
         */
        val speedtestAb: Boolean,
        /**
         * Whether hosted video is disabled for this client. See
         * [com.belreno.android.probes.EgressEcho.parseHvDisabled].
         */
        val hvDisabled: Boolean,
        /**
         * The video-probe pack the backend echoes inside the same `/whoami`
         * call. Null when the body carried none. See [HostedVideoPack.fromWhoami].
         */
        val hv: HostedVideoPack? = null,
    )

    /** The egress IP from [detectWhoami], or null when that yields nothing. */
    suspend fun detect(): String? = detectWhoami()?.ip

    /**
     * Asks the backend (`GET /whoami`, plain URLConnection bound to the
     * captured network) for both the egress IP for audit and the attach signals.
     * Null on timeout/off-network/non-200 — never throws.
     */
    suspend fun detectWhoami(): Whoami? = withContext(Dispatchers.IO) {
        try {
            // The coroutine timeout cannot interrupt blocking socket calls. The connect and read
            // timeouts set below are what bound a stalled connect or read.
            withTimeoutOrNull(timeoutMillis.toLong()) {
            val url = URI(EgressEcho.URL).toURL()
            // Opening through the captured Network sends the request over that network, whatever
            // the current default is.
            val conn = network.openConnection(url) as HttpURLConnection
            conn.connectTimeout = timeoutMillis
            conn.readTimeout = timeoutMillis
            conn.setRequestProperty("User-Agent", "wifi-monitor/1.0 (network-measurement; aviation)")
            try {
                // A non-200 status yields null without reading the body. The finally block still
                // disconnects.
                if (conn.responseCode != 200) return@withTimeoutOrNull null
                val body = readBounded(conn)
                Whoami(
                    ip = EgressEcho.parse(body),
                    speedtestAb = EgressEcho.parseSpeedtestAb(body),
                    hvDisabled = EgressEcho.parseHvDisabled(body),
                    hv = HostedVideoPack.fromWhoami(body),
                )
            } finally {
                // Runs on every path: success, non-200, and any exception.
                conn.disconnect()
            }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation of the caller propagates. Without this, the catch-all below
            // would swallow it and return null.
            throw e
        } catch (_: Exception) {
            // Any other failure, such as I/O errors or a bad URL, becomes null, so callers never
            // see an exception.
            null
        }
    }

    // --- transport ---

    /**
     * Stream-read at most [MAX_BODY_CHARS] of a `/whoami` body and stop —
     * the cap is only a hard guard against a runaway body. We read chunks
     * ourselves and stop at the buffer end rather than throw.
     */
    private fun readBounded(conn: HttpURLConnection): String {
        // The cap counts chars, not bytes.
        val buf = CharArray(MAX_BODY_CHARS)
        var filled = 0
        conn.inputStream.bufferedReader().use { reader ->
            while (filled < buf.size) {
                // A single read may return fewer chars than requested, so loop until EOF or the
                // buffer is full.
                val n = reader.read(buf, filled, buf.size - filled)
                if (n < 0) break
                filled += n
            }
        }
        // A body longer than MAX_BODY_CHARS is silently truncated, and the parsers see only the
        // prefix. A 300-char body gives filled = 300.
        return String(buf, 0, filled)
    }

    private companion object {
        // Hard guard so a bad/hostile endpoint can't push an unbounded body
        // through the reader.
        const val MAX_BODY_CHARS = 8 * 1024
    }
}
