package com.belreno.android.detection

import com.belreno.android.detection.DetectionConstants.ICMP_FILTERED_MIN_ICMP_SAMPLES
import com.belreno.android.detection.DetectionConstants.ICMP_FILTERED_MIN_LOSS_PCT
import com.belreno.android.detection.DetectionConstants.ICMP_FILTERED_TRANSPORT_MAX_LOSS_PCT
import com.belreno.android.detection.DetectionConstants.ICMP_FILTERED_TRANSPORT_MIN_SAMPLES
import com.belreno.android.detection.DetectionConstants.PEP_EVIDENT_MIN_SAMPLES
import com.belreno.android.detection.DetectionConstants.PEP_EVIDENT_QUIC_TCP_RATIO

/**
 * Pure, JVM-testable helpers for the ICMP-suspect-filtered Wi-Fi loss fallback and its
 * PEP/terrestrial guards, plus the rolling aggregates they consume.
 */
object IcmpFilteredFallback {

    /**
     * When ICMP looks filtered (at least 5 probes, >= 95% loss), the lowest loss among transports
     * with at least 5 samples and <= 10% loss, rounded to one decimal; null otherwise.
     */
    fun transportLossFallback(icmpLossPct: Double?,
                              icmpTotal: Int?,
                              transportLosses: List<Pair<Int, Double>>): Double? {
        val total = icmpTotal ?: return null
        val icmp = icmpLossPct ?: return null
        if (total < ICMP_FILTERED_MIN_ICMP_SAMPLES || icmp < ICMP_FILTERED_MIN_LOSS_PCT) return null
        val eligible = transportLosses
            .filter { (t, loss) -> t >= ICMP_FILTERED_TRANSPORT_MIN_SAMPLES && loss <= ICMP_FILTERED_TRANSPORT_MAX_LOSS_PCT }
            .map { it.second }
        // No eligible transport gives null. Example: (6, 3.14), (4, 0.0), (10, 12.0) keeps only
        // 3.14, which gives 3.1.
        return eligible.minOrNull()?.let { round1(it) }
    }

    // ---------- latch (arm / hold / release) ----------

    /**
     * A fresh fallback arms the latch; an armed latch holds only while ICMP is still filtered
     * (>= 95% loss) and the path is terrestrial; otherwise it releases.
     */
    fun latch(
        latched: Boolean,
        lossPct: Double?,
        fallback: Double?,
        icmpLossPct: Double?,
        terrestrial: Boolean
    ): Pair<Boolean, Double?> = when {
        // A fresh fallback arms or re-arms the latch whatever the terrestrial flag says.
        fallback != null -> true to fallback
        !latched -> false to null
        // Written as !(x < 95) so a NaN ICMP loss counts as filtered and keeps the latch held.
        // While held, it reports the current lossPct, not the fallback that armed it.
        icmpLossPct != null && !(icmpLossPct < ICMP_FILTERED_MIN_LOSS_PCT) && terrestrial -> true to lossPct
        else -> false to null
    }

    // ---------- rolling aggregates ----------

    /** Sample count and loss percentage of the given outcomes; null when there are none. */
    fun lossSample(lost: List<Boolean>): Pair<Int, Double>? {
        if (lost.isEmpty()) return null
        val lostCount = lost.count { it }
        return lost.size to lostCount.toDouble() * 100.0 / lost.size.toDouble()
    }

    fun terrestrialEnough(
        icmpProxied: Boolean,
        pepLatched: Boolean,
        isGeo: Boolean,
        tcp: List<Double>,
        http: List<Double>,
        quic: List<Double>,
        udp: List<Double>
    ): Boolean {
        if (icmpProxied || pepLatched || isGeo) return false
        if (pepEvident(quic, tcp)) return false
        for (s in listOf(tcp, http, quic, udp)) {
            val med = Percentiles.median(s)
            if (med != null && med > 400.0) return false
        }
        return true
    }

    /** Median of the last 10 RTTs, rounded to one decimal. */
    fun recentMedian(rtts: List<Double>): Double? {
        if (rtts.isEmpty()) return null
        val tail = rtts.takeLast(10).sorted()
        // An even count takes the upper middle without averaging, so [1, 2, 3, 4] gives 3.0.
        return round1(tail[tail.size / 2])
    }

    /** QUIC median at least 35x the TCP median, with at least 5 samples of each. */
    fun pepEvident(quic: List<Double>, tcp: List<Double>): Boolean {
        if (quic.size < PEP_EVIDENT_MIN_SAMPLES || tcp.size < PEP_EVIDENT_MIN_SAMPLES) return false
        val tcpMedian = Percentiles.median(tcp) ?: return false
        val quicMedian = Percentiles.median(quic) ?: return false
        if (tcpMedian <= 0.0) return false
        // Example: a TCP median of 2 ms and a QUIC median of 70 ms give exactly 35, which counts.
        return quicMedian / tcpMedian >= PEP_EVIDENT_QUIC_TCP_RATIO
    }

    /**
     * Math.rint rounds halves to even, so 0.25 gives 0.2 and 0.75 gives 0.8.
     */
    private fun round1(x: Double): Double = Math.rint(x * 10.0) / 10.0
}
