package com.belreno.android.detection

import com.belreno.android.detection.DetectionConstants.PEP_MIN_SAMPLES
import com.belreno.android.detection.DetectionConstants.PEP_RATIO_THRESHOLD

/** Compares TCP and QUIC medians to flag a performance-enhancing proxy. */
object PepDetector {
    data class Result(
        val detected: Boolean,
        val tcpP50: Double,
        val quicP50: Double,
        val ratio: Double,
    )

    /** Null when inconclusive (< 10 samples per flow or a non-positive TCP median). */
    fun compute(tcp: List<Double>, quic: List<Double>): Result? {
        if (tcp.size < PEP_MIN_SAMPLES || quic.size < PEP_MIN_SAMPLES) return null
        val tcpP50 = Percentiles.percentile(tcp, 0.50) ?: return null
        val quicP50 = Percentiles.percentile(quic, 0.50) ?: return null
        if (tcpP50 <= 0) return null
        /**
         * Rounded to one decimal before the threshold test, so a raw ratio of 4.96 becomes 5.0 and
         * counts as detected.
         */
        val ratio = Math.round((quicP50 / tcpP50) * 10) / 10.0
        return Result(detected = ratio >= PEP_RATIO_THRESHOLD, tcpP50 = tcpP50, quicP50 = quicP50, ratio = ratio)
    }
}
