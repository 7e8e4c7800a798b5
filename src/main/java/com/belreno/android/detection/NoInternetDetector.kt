package com.belreno.android.detection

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
    fun recordHttp(success: Boolean) { httpTls.addLast(success); while (httpTls.size > 8) httpTls.removeFirst() }
    fun recordQuic(success: Boolean) { quicTls.addLast(success); while (quicTls.size > 8) quicTls.removeFirst() }

    fun detected(pingCount: Int, icmpLossPct: Double): Boolean {
        if (httpTls.size < 4 || quicTls.size < 4) return false
        if (httpTls.any { it }) return false
        if (quicTls.any { it }) return false
        // Requires more than 3 successful pings, so ICMP still works while TLS probes all fail.
        if (pingCount <= 3) return false
        return icmpLossPct < 50.0
    }
}
