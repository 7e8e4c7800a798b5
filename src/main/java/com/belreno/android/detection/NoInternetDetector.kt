package com.belreno.android.detection

import com.belreno.android.detection.DetectionConstants.NO_INTERNET_MAX_LOSS_PCT
import com.belreno.android.detection.DetectionConstants.NO_INTERNET_MIN_PINGS
import com.belreno.android.detection.DetectionConstants.NO_INTERNET_MIN_RESULTS
import com.belreno.android.detection.DetectionConstants.NO_INTERNET_WINDOW

/**
 * Active when both the HTTP and QUIC windows hold at least 4 outcomes and all
 * of them failed, more than 3 pings succeeded, and ICMP loss is below 50%.
 */
class NoInternetDetector {
    private val httpTls = ArrayDeque<Boolean>()
    private val quicTls = ArrayDeque<Boolean>()

    /**
     * Keeps the last 8 outcomes. Here true means success, the reverse of LiveState's outcome
     * windows.
     */
    fun recordHttp(success: Boolean) { httpTls.addLast(success); while (httpTls.size > NO_INTERNET_WINDOW) httpTls.removeFirst() }
    fun recordQuic(success: Boolean) { quicTls.addLast(success); while (quicTls.size > NO_INTERNET_WINDOW) quicTls.removeFirst() }

    fun detected(pingSuccesses: Int, icmpLossPct: Double): Boolean {
        if (httpTls.size < NO_INTERNET_MIN_RESULTS || quicTls.size < NO_INTERNET_MIN_RESULTS) return false
        if (httpTls.any { it }) return false
        if (quicTls.any { it }) return false
        // Requires more than 3 successful pings, so ICMP still works while TLS probes all fail.
        if (pingSuccesses <= NO_INTERNET_MIN_PINGS) return false
        return icmpLossPct < NO_INTERNET_MAX_LOSS_PCT
    }
}
