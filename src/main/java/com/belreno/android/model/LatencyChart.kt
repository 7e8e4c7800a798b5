package com.belreno.android.model

import com.belreno.android.detection.Percentiles
import kotlin.math.ceil

/** Scale, percentile lines and speed-test bands of the latency chart. */
object LatencyChart {
    /** Probe types whose samples are latency points on the chart. */
    val LATENCY_PROBE_TYPES = setOf("ping", "udp", "tcp", "http", "dns", "quic", "directional")

    // The axis never shrinks below 100 ms and steps in 50 ms, so a quiet link still reads as low.
    private const val MIN_CEILING_MS = 100.0
    private const val CEILING_STEP_MS = 50.0

    /** Top of the y axis: the highest RTT rounded up to a 50 ms step, at least 100 ms. */
    fun yCeiling(rtts: List<Double>): Double {
        val top = rtts.filter { it.isFinite() }.maxOrNull() ?: return MIN_CEILING_MS
        return maxOf(MIN_CEILING_MS, ceil(top / CEILING_STEP_MS) * CEILING_STEP_MS)
    }

    /** P50, P95 and P99 of [rtts]; null when there are none. */
    fun percentiles(rtts: List<Double>): Triple<Double, Double, Double>? {
        if (rtts.isEmpty()) return null
        return Triple(
            Percentiles.percentile(rtts, 0.50)!!,
            Percentiles.percentile(rtts, 0.95)!!,
            Percentiles.percentile(rtts, 0.99)!!,
        )
    }

    /** The ranges overlapping [tMin]..[tMax]; an open range (no end) runs to [tMax]. */
    fun visibleRanges(ranges: List<SpeedTestRange>, tMin: Long, tMax: Long): List<SpeedTestRange> =
        ranges.filter { it.startMs <= tMax && (it.endMs ?: tMax) >= tMin }
}
