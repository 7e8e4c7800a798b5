/*
 * Sizes and times a multi-stream throughput probe. It picks per-stream byte counts, deadlines,
 * stop conditions and the reported rate from round-trip time, metering and earlier results. An RTT
 * above 400 ms switches every RTT-keyed choice to the longer geostationary values. The seed
 * functions size a first round, and adapt or adaptUpload turn a measured rate into the next
 * per-stream size, which maxBytesForTimeout keeps small enough to finish inside streamTimeoutS.
 * The object holds no mutable state, so every function depends only on its arguments.
 */
package com.belreno.android.probes

import java.util.Locale
import kotlin.math.max

object ThroughputCalc {
    const val STREAMS = 4
    const val MIN_BYTES_PER_STREAM = 64_000L
    const val MAX_BYTES_PER_STREAM = 50_000_000L
    const val SIZE_MARGIN = 1.5

    const val TERRESTRIAL_DURATION_S = 4.0
    const val GEO_DURATION_S = 12.0
    const val GEO_RTT_MS = 400.0

    /**
     * Multiplied onto predicted time in exceedsWindow and onto doubled target duration in
     * untrustedUploadRoomS.
     */
    const val WINDOW_SAFETY_MARGIN = 1.2

    const val MIN_TIME_TERRESTRIAL_S = 2.0
    const val MIN_TIME_GEO_S = 12.0

    const val UPLOAD_MIN_TIME_TERRESTRIAL_S = 4.0
    const val UPLOAD_MIN_TIME_GEO_S = 12.0
    const val UPLOAD_MAX_TIME_TERRESTRIAL_S = 4.0
    const val UPLOAD_MAX_TIME_GEO_S = 12.0
    const val UPLOAD_CAP_FLOOR_TERRESTRIAL_S = 2.0

    const val OVERSIZE_REQUEST_BYTES = 100_000_000L
    const val DOWNLOAD_MAX_BYTES_PER_TEST = 200_000_000L
    const val DOWNLOAD_MAX_BYTES_PER_TEST_METERED = 100_000_000L

    const val UPLOAD_MAX_BYTES_PER_STREAM_TERRESTRIAL = 95_000_000L
    const val UPLOAD_MAX_BYTES_PER_TEST = 200_000_000L
    const val UPLOAD_MAX_BYTES_PER_TEST_GEO = 100_000_000L
    const val UPLOAD_MAX_BYTES_PER_TEST_METERED = 100_000_000L

    const val UPLOAD_SEED_BYTES_PER_STREAM_GEO = 250_000L
    const val UPLOAD_SEED_BYTES_PER_STREAM_CF = 1_500_000L
    const val UPLOAD_SEED_BYTES_PER_STREAM_WORKER = 500_000L
    const val CF_FIRST_DOWN_BYTES_PER_STREAM_GEO = 600_000L
    const val CF_FIRST_DOWN_BYTES_PER_STREAM_TERRESTRIAL = 3_000_000L
    /**
     * Matches the word "http", one space and exactly three digits as a whole token;
     * httpStatusToken keeps only the digits.
     */
    private val HTTP_STATUS_RE = Regex("""\bhttp (\d{3})\b""")

    const val UPLOAD_DOWNLOAD_DISCOUNT = 0.15

    const val UPLOAD_TIMEOUT_DRAIN_ALLOWANCE_S = 15.0

    const val BURST_RATIO_THRESHOLD = 3.0

    const val WARMUP_FRAC = 0.30

    const val MIN_STEADY_WINDOW_MS = 2000.0

    const val CONVERGENCE_THRESHOLD = 0.20

    const val TIMEOUT_RTT_MULT = 4.0
    const val TIMEOUT_TRANSFER_MULT = 2.0
    const val TIMEOUT_CEIL_S = 40.0

    const val THROUGHPUT_MIN_DURATION_MS = 2000.0
    const val THROUGHPUT_MIN_RTT_SPAN = 5.0

    fun firstUploadBytesPerStream(rttMs: Double, cfUpload: Boolean): Long = when {
        isGeo(rttMs) -> UPLOAD_SEED_BYTES_PER_STREAM_GEO
        cfUpload -> UPLOAD_SEED_BYTES_PER_STREAM_CF
        else -> UPLOAD_SEED_BYTES_PER_STREAM_WORKER
    }

    fun cfFirstDownBytesPerStream(rttMs: Double): Long =
        if (isGeo(rttMs)) CF_FIRST_DOWN_BYTES_PER_STREAM_GEO
        else CF_FIRST_DOWN_BYTES_PER_STREAM_TERRESTRIAL

    fun targetDurationS(rttMs: Double): Double =
        if (isGeo(rttMs)) GEO_DURATION_S else TERRESTRIAL_DURATION_S

    /**
     * Strictly greater, so an RTT of exactly 400 ms counts as terrestrial.
     */
    fun isGeo(rttMs: Double): Boolean = rttMs > GEO_RTT_MS

    /**
     * Allows one RTT per stream for setup, e.g. 50 ms gives 0.2 s.
     */
    fun setupBudgetS(rttMs: Double): Double =
        (rttMs * STREAMS) / 1000.0

    fun predictedTestSeconds(rttMs: Double): Double =
        targetDurationS(rttMs) + setupBudgetS(rttMs)

    /**
     * An infinite or NaN remaining time means no limit, so the result is false. Example: predicted
     * 4.2 s × 1.2 = 5.04 exceeds 5.0 s remaining, giving true.
     */
    fun exceedsWindow(predictedS: Double, remainingS: Double): Boolean =
        !remainingS.isInfinite() && !remainingS.isNaN() &&
            predictedS * WINDOW_SAFETY_MARGIN > remainingS

    /**
     * Room for two target durations with margin plus setup; at 50 ms this is 4 × 2 × 1.2 + 0.2 =
     * 9.8 s.
     */
    fun untrustedUploadRoomS(rttMs: Double): Double =
        targetDurationS(rttMs) * 2.0 * WINDOW_SAFETY_MARGIN + setupBudgetS(rttMs)

    fun minTimeS(rttMs: Double): Double = if (isGeo(rttMs)) MIN_TIME_GEO_S else MIN_TIME_TERRESTRIAL_S

    fun uploadMinTimeS(rttMs: Double): Double =
        if (isGeo(rttMs)) UPLOAD_MIN_TIME_GEO_S else UPLOAD_MIN_TIME_TERRESTRIAL_S

    fun uploadMaxTimeS(rttMs: Double): Double =
        if (isGeo(rttMs)) UPLOAD_MAX_TIME_GEO_S else UPLOAD_MAX_TIME_TERRESTRIAL_S

    /**
     * A null RTT is treated as 0, which takes the terrestrial branch.
     */
    fun uploadCapFloorS(rttMs: Double?, metered: Boolean): Double =
        if (isGeo(rttMs ?: 0.0) || metered) 0.0 else UPLOAD_CAP_FLOOR_TERRESTRIAL_S

    fun uploadMaxBytesPerTest(rttMs: Double?, metered: Boolean): Long = when {
        isGeo(rttMs ?: 0.0) -> UPLOAD_MAX_BYTES_PER_TEST_GEO
        metered -> UPLOAD_MAX_BYTES_PER_TEST_METERED
        else -> UPLOAD_MAX_BYTES_PER_TEST
    }

    /**
     * Clips a read so the total never passes maxBytes, and never goes negative once sent exceeds
     * it. Example: remaining 65536, sent 99,990,000, max 100,000,000 gives 10,000. The result
     * never exceeds remaining, so toInt cannot overflow.
     */
    fun uploadReadBytes(remaining: Int, sentBytes: Long, maxBytes: Long?): Int =
        if (maxBytes != null) {
            minOf(remaining.toLong(), (maxBytes - sentBytes).coerceAtLeast(0L)).toInt()
        } else {
            remaining
        }

    /**
     * Null means no time cap, which uploadStreamTimeoutS and uploadStopReason treat as their
     * uncapped paths.
     */
    fun effectiveUploadMaxTime(rttMs: Double?, floored: Boolean): Double? =
        if (floored) uploadMaxTimeS(rttMs ?: 0.0) else null

    fun uploadMaxBytesPerStream(rttMs: Double?, floored: Boolean): Long? = when {
        !floored -> null
        isGeo(rttMs ?: 0.0) -> 25_000_000L
        else -> UPLOAD_MAX_BYTES_PER_STREAM_TERRESTRIAL
    }

    /**
     * Splits the metered test quota evenly, with a stream count below 1 treated as 1. Example: 4
     * streams give 25,000,000, and min with a base of 95,000,000 keeps 25,000,000.
     */
    fun meteredUploadMaxBytesPerStream(
        base: Long?,
        streams: Int,
        metered: Boolean,
    ): Long? {
        if (!metered) return base
        val quota = UPLOAD_MAX_BYTES_PER_TEST_METERED / streams.coerceAtLeast(1)
        return if (base == null) quota else minOf(base, quota)
    }

    /**
     * With a time cap, the deadline is 4 RTT plus maxTime plus a 15 s drain, capped at 40 s.
     * Example: 50 ms and 4 s give 0.2 + 4 + 15 = 19.2 s.
     */
    fun uploadStreamTimeoutS(
        rttMs: Double?,
        targetDurationS: Double,
        maxTimeS: Double?,
    ): Double {
        if (maxTimeS == null) return streamTimeoutS(rttMs, targetDurationS)
        return minOf(
            TIMEOUT_CEIL_S,
            (rttMs ?: 0.0).coerceAtLeast(0.0) / 1000.0 * TIMEOUT_RTT_MULT +
                maxTimeS +
                UPLOAD_TIMEOUT_DRAIN_ALLOWANCE_S,
        )
    }

    fun effectiveUploadMinTime(rttMs: Double?, floored: Boolean): Double =
        if (floored) uploadMinTimeS(rttMs ?: 0.0) else 0.0

    /**
     * A wall time of zero or less gives false. Windows shorter than five RTTs are untrusted, e.g.
     * RTT 600 ms and wall 2500 ms is under 3000 ms. Flights also reject anything under 2 s.
     */
    fun uploadWindowUntrusted(
        wallMs: Double,
        referenceRttMs: Double?,
        isFlight: Boolean,
    ): Boolean {
        if (wallMs <= 0.0) return false
        val r = referenceRttMs ?: 0.0
        if (r > 0.0 && wallMs < r * THROUGHPUT_MIN_RTT_SPAN) return true
        return isFlight && wallMs < THROUGHPUT_MIN_DURATION_MS
    }

    /**
     * Converged only when the new rate is not lower and within 20%. Example: 100 then 115 is true,
     * while 100 then 90 is false.
     */
    fun uploadConverged(upMbps: Double, prevUpMbps: Double): Boolean {
        if (prevUpMbps <= 0.0) return false
        return Math.abs(upMbps - prevUpMbps) / prevUpMbps < CONVERGENCE_THRESHOLD &&
            upMbps >= prevUpMbps
    }

    /**
     * max_time is checked first. max_bytes only fires once minTimeS has elapsed, so a fast link
     * still runs the minimum time.
     */
    fun downloadStopReason(
        elapsedS: Double,
        totalBytes: Long,
        minTimeS: Double,
        maxTimeS: Double?,
        maxBytes: Long?,
    ): String? = when {
        maxTimeS != null && elapsedS >= maxTimeS -> "max_time"
        maxBytes != null && totalBytes >= maxBytes && elapsedS >= minTimeS -> "max_bytes"
        else -> null
    }

    /**
     * Without a time cap, the transfer may also end on "min_time" once the whole payload is sent
     * and minTimeS has passed.
     */
    fun uploadStopReason(
        elapsedS: Double,
        sentBytes: Long,
        payloadBytes: Long,
        minTimeS: Double,
        maxBytes: Long?,
        maxTimeS: Double? = null,
        capFloorS: Double? = null,
    ): String? {
        if (maxTimeS != null && elapsedS >= maxTimeS) return "max_time"
        // The max_bytes time floor is capFloorS if given, otherwise 0 when a time cap exists,
        // otherwise minTimeS.
        val cap = capFloorS ?: if (maxTimeS != null) 0.0 else minTimeS
        if (maxBytes != null && sentBytes >= maxBytes && elapsedS >= cap) return "max_bytes"
        if (maxTimeS == null && sentBytes >= payloadBytes && elapsedS >= minTimeS) return "min_time"
        return null
    }

    /**
     * Spans the earliest start to the latest end, including gaps between streams. Any missing
     * endpoint, an empty list or a non-positive span gives null.
     */
    fun unionWindowMs(windows: List<Pair<Long?, Long?>>): Double? {
        if (windows.isEmpty() || windows.any { it.first == null || it.second == null }) return null
        val maxEnd = windows.maxOf { it.second!! }
        val minStart = windows.minOf { it.first!! }
        val span = maxEnd - minStart
        return if (span > 0L) span.toDouble() else null
    }

    /**
     * Example: a message containing "http 503" yields "503 http error".
     */
    fun httpStatusToken(message: String): String? =
        HTTP_STATUS_RE.find(message)?.let { "${it.groupValues[1]} http error" }

    /**
     * Samples are (time ms, cumulative bytes). Samples before warmupFrac of wallMs are dropped,
     * and each stream adds bytes moved between its first and last kept sample. The sum is divided
     * by the longest stream span. Example: wall 10000 ms, cutoff 3000; four streams each moving
     * 6,000,000 bytes over 6000 ms give 32 Mbps.
     */
    fun steadyMbps(
        perStreamSamples: List<List<Pair<Double, Long>>>,
        wallMs: Double,
        rawMbps: Double,
        warmupFrac: Double = WARMUP_FRAC,
    ): Double {
        val cutoffMs = wallMs * warmupFrac
        var steadyBytes = 0L
        var steadyWallMs = 0.0
        for (samples in perStreamSamples) {
            val window = samples.filter { it.first >= cutoffMs }
            if (window.size < 2) continue
            steadyBytes += window.last().second - window.first().second
            val span = window.last().first - window.first().first
            if (span > steadyWallMs) steadyWallMs = span
        }
        // Zero is returned when no stream kept two samples.
        if (steadyWallMs <= 0.0) return 0.0
        val steadyRate = (steadyBytes * 8.0) / (steadyWallMs / 1000.0) / 1_000_000.0
        val durationGuarded = steadyWallMs < MIN_STEADY_WINDOW_MS
        // The raw rate is returned instead when the steady window is under 2000 ms or exceeds
        // three times the raw rate.
        val rateGuarded = rawMbps > 0.0 && steadyRate / rawMbps > BURST_RATIO_THRESHOLD
        return if (durationGuarded || rateGuarded) rawMbps else steadyRate
    }

    /**
     * Allows four RTTs plus twice the transfer time, capped at 40 s. Example: 50 ms and 4 s give
     * 0.2 + 8 = 8.2 s.
     */
    fun streamTimeoutS(rttMs: Double?, targetDurationS: Double): Double {
        return minOf(
            TIMEOUT_CEIL_S,
            (rttMs ?: 0.0).coerceAtLeast(0.0) / 1000.0 * TIMEOUT_RTT_MULT + targetDurationS * TIMEOUT_TRANSFER_MULT,
        )
    }

    /**
     * A non-positive rate returns the largest size. Otherwise the body budget is the timeout
     * divided by 1.5, minus four RTTs. Example: 80 Mbps, 50 ms, 4 s gives 8.2 / 1.5 − 0.2 ≈ 5.27
     * s; at 10,000,000 B/s over 4 streams that is about 13,170,000 bytes.
     */
    fun maxBytesForTimeout(
        mbps: Double,
        rttMs: Double?,
        targetDurationS: Double,
        nStreams: Int = STREAMS,
    ): Long {
        if (mbps <= 0.0) return MAX_BYTES_PER_STREAM
        val handshakeSeconds = (rttMs ?: 0.0).coerceAtLeast(0.0) / 1000.0
        val bodyBudget = (
            (streamTimeoutS(rttMs, targetDurationS) / SIZE_MARGIN) -
                handshakeSeconds * TIMEOUT_RTT_MULT
            ).coerceAtLeast(0.0)
        val byTimeout = bodyBudget * mbps * 1_000_000.0 / 8.0 / nStreams
        return byTimeout.toLong().coerceAtLeast(MIN_BYTES_PER_STREAM)
    }

    /**
     * Bytes for one target duration at this rate, split across streams, taking the lower of that
     * and the timeout bound, then clamped. Example: 80 Mbps at 50 ms gives 10,000,000 against the
     * 13,170,000 bound, so 10,000,000.
     */
    fun nextPerStream(mbps: Double, rttMs: Double): Long {
        val dur = targetDurationS(rttMs)
        val targetTotal = (mbps * 1_000_000.0 / 8.0) * dur
        val byMbps = (targetTotal / STREAMS).toLong()
        return minOf(byMbps, maxBytesForTimeout(mbps, rttMs, dur))
            .coerceIn(MIN_BYTES_PER_STREAM, MAX_BYTES_PER_STREAM)
    }

    /**
     * A timeout halves the current size, not below the minimum; a zero rate keeps the size.
     */
    fun adapt(mbps: Double, timedOut: Boolean, currentPerStreamBytes: Long, rttMs: Double): Long = when {
        timedOut -> (currentPerStreamBytes / 2).coerceAtLeast(MIN_BYTES_PER_STREAM)
        mbps > 0.0 -> nextPerStream(mbps, rttMs)
        else -> currentPerStreamBytes
    }

    fun adaptUpload(
        mbps: Double,
        untrusted: Boolean,
        timedOut: Boolean,
        currentPerStreamBytes: Long,
        prevUpMbps: Double,
        rttMs: Double,
        downMbps: Double = 0.0,
    ): Long = when {
        timedOut -> (currentPerStreamBytes / 2).coerceAtLeast(MIN_BYTES_PER_STREAM)
        // An untrusted upload rate is ignored and sizing comes from the download rate. timedOut is
        // passed as false because the branch above already handled it.
        untrusted -> untrustedUploadNextBytes(downMbps, false, currentPerStreamBytes, rttMs)
        mbps <= 0.0 -> currentPerStreamBytes
        else -> {
            val raw = nextPerStream(mbps, rttMs)
            // A drop of less than 20% is treated as noise, so the size does not shrink below
            // current.
            if (
                prevUpMbps > 0.0 &&
                mbps < prevUpMbps &&
                (prevUpMbps - mbps) / prevUpMbps < CONVERGENCE_THRESHOLD
            ) {
                max(raw, currentPerStreamBytes)
            } else {
                raw
            }
        }
    }

    fun untrustedUploadNextBytes(
        downMbps: Double,
        timedOut: Boolean,
        currentPerStreamBytes: Long,
        rttMs: Double,
    ): Long = when {
        timedOut -> (currentPerStreamBytes / 2).coerceAtLeast(MIN_BYTES_PER_STREAM)
        downMbps > 0.0 -> nextPerStream(uploadSeedMbps(downMbps), rttMs)
        else -> currentPerStreamBytes
    }

    /**
     * Example: 100 Mbps down seeds 15 Mbps up.
     */
    fun uploadSeedMbps(downMbps: Double): Double =
        downMbps * UPLOAD_DOWNLOAD_DISCOUNT

    fun downloadMaxBytesPerTest(metered: Boolean): Long =
        if (metered) DOWNLOAD_MAX_BYTES_PER_TEST_METERED else DOWNLOAD_MAX_BYTES_PER_TEST

    /**
     * Case-insensitive substring match; null gives false.
     */
    fun isTimeoutError(message: String?): Boolean {
        if (message == null) return false
        val m = message.lowercase(Locale.ROOT)
        return "timeout" in m || "timed out" in m || "timed_out" in m
    }

    /**
     * Example: 10,000,000 bytes in 2000 ms gives 80,000,000 bits / 2 s = 40 Mbps.
     */
    fun rawMbps(totalBytes: Long, wallMs: Double): Double =
        if (wallMs <= 0.0) 0.0 else (totalBytes * 8.0) / (wallMs / 1000.0) / 1_000_000.0
}
