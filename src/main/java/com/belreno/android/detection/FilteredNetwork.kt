package com.belreno.android.detection

import kotlin.math.abs

/**
 * Pure classifier for the "Filtered network" notice. Two independent heuristics:
 * QUIC blocked, and CDN video throttled. The throttle rule qualifies only on a
 * non-GEO link whose median RTT is low enough.
 */
object FilteredNetwork {

    /** A timestamped CDN throughput observation. */
    data class Timed(val epochMs: Long, val mbps: Double)

    /** Own-Cloudflare download must reach this floor before the throttle rule can fire. */
    const val THROTTLE_MIN_DOWNLOAD_MBPS: Double = 10.0
    /** Netflix median above this never counts as clamped. */
    const val THROTTLE_MAX_NETFLIX_MBPS: Double = 4.0
    /** Median liveness RTT must not exceed this for the throttle rule to qualify. */
    const val THROTTLE_MAX_RTT_MS: Double = 300.0
    /** Own-download samples are matched within this distance of a Netflix row. */
    const val THROTTLE_WINDOW_MS: Long = 600_000L
    /** Both CDN medians must be at most this fraction of the own download. */
    const val THROTTLE_MAX_RATIO: Double = 0.25

    /** Stateless throttle test — for callers that hold their own buffers. */
    fun videoThrottled(
        netflixX1: List<Timed>,
        netflixX4: List<Timed>,
        akamai: List<Timed>,
        ownDownload: ((Long) -> Boolean) -> Double?,
        isGeo: Boolean,
        medianRttMs: Double?,
    ): Boolean = linkEligible(isGeo, medianRttMs) && cdnClamped(netflixX1, netflixX4, akamai, ownDownload)

    /** Link eligibility for the throttle heuristic: not GEO, and the session
     * liveness median RTT does not exceed [THROTTLE_MAX_RTT_MS]. */
    fun linkEligible(isGeo: Boolean, medianRttMs: Double?): Boolean =
        !isGeo && medianRttMs != null && medianRttMs <= THROTTLE_MAX_RTT_MS

    /**
     * The CDN clamp test alone — [videoThrottled] without the GEO/RTT
     * link-eligibility gate. [ownDownload] receives a predicate selecting the
     * own-download timestamps near the Netflix rows.
     */
    fun cdnClamped(
        netflixX1: List<Timed>,
        netflixX4: List<Timed>,
        akamai: List<Timed>,
        ownDownload: ((Long) -> Boolean) -> Double?,
    ): Boolean {
        // x4 rows are preferred; fall back to x1 when there are none.
        val netflixPool = if (netflixX4.isNotEmpty()) netflixX4 else netflixX1
        // This is the median of the chosen pool. An empty pool gives null, and the rule does not
        // fire.
        val netflixMedian = Percentiles.median(netflixPool.map { it.mbps })
        if (netflixMedian == null || netflixMedian > THROTTLE_MAX_NETFLIX_MBPS) return false

        // Own Cloudflare measured download near the Netflix rows.
        val ownLocal = ownDownload { sampleEpochMs -> netflixPool.any { abs(sampleEpochMs - it.epochMs) <= THROTTLE_WINDOW_MS } }
        if (ownLocal == null || ownLocal < THROTTLE_MIN_DOWNLOAD_MBPS) return false

        val akamaiWindow = akamai.map { it.mbps }
        // Akamai is not time-matched to the Netflix rows, and with no Akamai rows the rule never
        // fires.
        val akamaiMedian = Percentiles.median(akamaiWindow) ?: return false
        // With own 40 Mbps the ceiling is 10, so both medians must be at most 10. With own 12 the
        // ceiling is 3, so a Netflix median of 3.5 fails.
        val ceiling = ownLocal * THROTTLE_MAX_RATIO
        return netflixMedian <= ceiling && akamaiMedian <= ceiling
    }

    /**
     * Human-readable reason for the notice. Returns `null` when neither
     * heuristic fires. The QUIC rule is suppressed on flights and GEO links.
     */
    fun notice(quicBlocked: Boolean, videoThrottled: Boolean, isFlight: Boolean, isGeo: Boolean = false): String? {
        // Only the QUIC rule is gated here. A true videoThrottled passes through on flights and
        // GEO links.
        val quicRule = quicBlocked && !isFlight && !isGeo
        return when {
            quicRule && videoThrottled -> "Filtered network — QUIC blocked, video throttled"
            quicRule -> "Filtered network — QUIC blocked"
            videoThrottled -> "Filtered network — video throttled"
            else -> null
        }
    }

    const val QUIC_MIN_ATTEMPTS: Int = 40
    const val QUIC_MIN_HTTPS_SUCCESSES: Int = 2
    /**
     * Fires only if 40 or more QUIC attempts all failed while at least 2 HTTP requests succeeded.
     */
    fun quicBlocked(quicSuccesses: Int, quicAttempts: Int, httpsSuccesses: Int): Boolean =
        quicSuccesses == 0 && quicAttempts >= QUIC_MIN_ATTEMPTS && httpsSuccesses >= QUIC_MIN_HTTPS_SUCCESSES
}
