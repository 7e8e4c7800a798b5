package com.belreno.android.detection

import com.belreno.android.model.CsvRow
import com.belreno.android.model.HeadlineRatesPool
import com.belreno.android.model.NetflixResult
import com.belreno.android.model.NoteFormat
import com.belreno.android.model.TimestampFormat
import com.belreno.android.model.displayMbps

/**
 * Accumulates the inputs the two "Filtered network" heuristics need:
 *   - QUIC blocked: QUIC attempt/success counters and HTTP successes over the session.
 *   - Video throttled: `cdn_throughput` Netflix rows and Akamai `throughput_down`
 *     rows compared against the own-Cloudflare download.
 * Both are evaluated by [FilteredNetwork].
 */
class FilteredNetworkState {

    private var quicSuccesses = 0
    private var quicAttempts = 0
    private var httpsSuccesses = 0
    // Set once the throttle rule has fired; lets the notice persist while the CDN clamp still holds.
    private var throttledFired = false

    private val netflixX1 = ArrayDeque<FilteredNetwork.Timed>() // x1 netflix_oca, timestamped
    private val netflixX4 = ArrayDeque<FilteredNetwork.Timed>() // x4 netflix_oca (preferred basis)
    private val akamai = ArrayDeque<FilteredNetwork.Timed>()    // non-error throughput_down/akamai

    private fun push(buf: ArrayDeque<FilteredNetwork.Timed>, t: FilteredNetwork.Timed) {
        buf.addLast(t)
        // Oldest entries go first. Medians are taken over everything kept, up to 2000 rows per
        // buffer.
        while (buf.size > CAP) buf.removeFirst()
    }

    /** Feed one incoming row (all rows, in arrival order). */
    fun ingest(row: CsvRow) {
        // A lossBool of "0" marks success. Any other value is not a success for any type.
        val ok = row.lossBool == "0"
        when (row.measurementType) {
            "quic" -> {
                // Only rows with a definite result ("0" or "1") count as attempts.
                if (ok || row.lossBool == "1") {
                    // Rows with another lossBool value count neither as attempts nor as successes.
                    quicAttempts++
                    if (ok) quicSuccesses++
                }
            }
            "http" -> if (ok) httpsSuccesses++
            "cdn_throughput" -> {
                // This return leaves ingest, so a skipped row is ignored entirely.
                if ("skipped=" in row.notes) return
                // A multi-connection row where only some connections succeeded is dropped.
                val conns = NoteFormat.token(row.notes, "conns")?.toIntOrNull()
                val connsOk = NoteFormat.token(row.notes, "conns_ok")?.toIntOrNull()
                // For example, conns=4 with conns_ok=3 is dropped. Single-connection rows and rows
                // missing either token are kept.
                if (conns != null && conns > 1 && connsOk != null && connsOk < conns) return
                // Stall rows enter the window as 0.0; other rows need a parseable throughput.
                val mbps: Double = if (NetflixResult.isStallRow(row)) {
                    // A stall at 0.0 pulls the Netflix median down toward the clamp threshold.
                    0.0
                } else {
                    row.throughputMbps.toDoubleOrNull() ?: return
                }
                // The throttle window is matched on epoch time, so rows without a parseable
                // timestamp are dropped.
                val ts = timed(row, mbps) ?: return
                // cdn_throughput rows for other targets are parsed but not stored.
                when (row.target) {
                    "netflix_oca_x4" -> push(netflixX4, ts)
                    "netflix_oca" -> push(netflixX1, ts)
                }
            }
            "throughput_down" -> {
                if (row.target != "akamai" || row.notes.startsWith("error") || "skipped=" in row.notes) return
                // Zero-mbps rows don't feed the Akamai window.
                val ts = row.displayMbps()?.takeIf { it > 0.0 }?.let { timed(row, it) } ?: return
                push(akamai, ts)
            }
        }
    }

    /**
     * Counters cover the whole session, because they are never reset here.
     */
    fun quicBlocked(): Boolean = FilteredNetwork.quicBlocked(quicSuccesses, quicAttempts, httpsSuccesses)

    /**
     * Evaluate the throttle rule and latch it. [own] = the shared headline pool of
     * Cloudflare throughput; [isGeo] = current GEO state; [medianRttMs] = median
     * RTT of the session's liveness pings (the RTT link gate).
     */
    fun videoThrottled(own: HeadlineRatesPool, isGeo: Boolean, medianRttMs: Double?): Boolean {
        val fired = FilteredNetwork.videoThrottled(
            netflixX1, netflixX4, akamai, ownDownload(own), isGeo, medianRttMs,
        )
        // Only sets the latch, never clears it. Nothing in this class resets throttledFired.
        if (fired) throttledFired = true
        return fired
    }

    /**
     * Notice query for the throttle rule: [live] (a fresh evaluation) OR the
     * latched firing while the CDN clamp still holds, without the link gate.
     */
    fun throttledTag(own: HeadlineRatesPool, live: Boolean): Boolean =
        live || (throttledFired && FilteredNetwork.cdnClamped(netflixX1, netflixX4, akamai, ownDownload(own)))

    /**
     * Median own-Cloudflare (non-Akamai) download over the samples whose
     * timestamp satisfies the given predicate.
     */
    private fun ownDownload(own: HeadlineRatesPool): ((Long) -> Boolean) -> Double? = { near ->
        val mbps = own.downloadSamples { s -> !s.akamai && s.epochMs?.let { t -> near(t) } == true }
            .map { it.mbps }
        Percentiles.median(mbps)
    }

    private fun timed(row: CsvRow, mbps: Double): FilteredNetwork.Timed? =
        TimestampFormat.parseEpochMillis(row.timestampUtc)?.let { FilteredNetwork.Timed(it, mbps) }

    private companion object {
        /** Maximum number of entries kept per buffer. */
        const val CAP = 2000
    }
}
