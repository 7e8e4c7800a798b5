package com.belreno.android.detection

import com.belreno.android.detection.DetectionConstants.ICMP_PROXY_MIN_HTTP
import com.belreno.android.detection.DetectionConstants.ICMP_PROXY_MIN_ICMP

/**
 * Detects an internet proxy that answers ICMP locally while the real web path is slower.
 *
 * The criterion, for any of HTTP / QUIC / TCP with at least 5 samples:
 *   median_ICMP < 5 ms
 *   median_WEB > 50 ms
 *   median_WEB / median_ICMP > 50.0
 *
 * Pure and JVM-testable.
 */
object IcmpProxyDetector {

    private const val ICMP_FAST_CEILING_MS = 5.0
    private const val WEB_FLOOR_MS = 50.0
    private const val MIN_RATIO = 50.0

    fun isProxied(
        icmp: List<Double>,
        http: List<Double>,
        quic: List<Double> = emptyList(),
        tcp: List<Double> = emptyList()
    ): Boolean {
        // At least 10 ICMP samples so percentile is stable.
        if (icmp.size < ICMP_PROXY_MIN_ICMP) return false
        val icmpMed = Percentiles.percentile(icmp, 0.5) ?: return false
        if (icmpMed >= ICMP_FAST_CEILING_MS) return false
        // Floors a 0 ms median so the ratio stays finite.
        val base = maxOf(icmpMed, 0.01) // guard divide
        val candidates = listOf(http, quic, tcp).filter { it.count() >= ICMP_PROXY_MIN_HTTP }
        for (s in candidates) {
            val m = Percentiles.percentile(s, 0.5) ?: continue
            // Both tests must hold. ICMP 1 ms with web 60 ms gives a ratio of 60 and is proxied.
            // ICMP 1.5 ms with web 60 ms gives only 40 and is not.
            if (m > WEB_FLOOR_MS && m / base > MIN_RATIO) return true
        }
        return false
    }
}
