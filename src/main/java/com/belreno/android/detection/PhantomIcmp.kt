package com.belreno.android.detection

/**
 * Phantom ICMP detection: implausibly fast ping replies from public
 * addresses in a satellite regime are discarded.
 */
object PhantomIcmp {
    /**
     * Strictly below this RTT a ping to a public target is treated as
     * phantom.
     */
    const val MAX_RTT_MS = 5.0

    /** Public-routable IPv4 sanity check. */
    fun isPublicInternetIP(ip: String): Boolean {
        val parts = ip.split(".")
        if (parts.size != 4) return false
        // A non-numeric octet returns false from the whole function, not just from the map lambda.
        val octets = parts.map { it.toIntOrNull() ?: return false }
        if (octets.any { it !in 0..255 }) return false
        val (a, b) = octets[0] to octets[1]
        if (a == 0) return false
        if (a == 10) return false
        if (a == 127) return false
        if (a == 100 && b in 64..127) return false
        if (a == 169 && b == 254) return false
        if (a == 172 && b in 16..31) return false
        if (a == 192 && b == 168) return false
        // 224 and above covers multicast and reserved space.
        if (a >= 224) return false
        return true
    }

    /**
     * Should this ICMP result be discarded? Requires ALL of: satellite
     * regime, ICMP not proxied, non-loss, rtt below [MAX_RTT_MS],
     * and a public-routable target.
     */
    fun isPhantom(
        rttMs: Double?, loss: Boolean, target: String,
        satelliteRegime: Boolean, icmpProxied: Boolean,
    ): Boolean {
        if (icmpProxied) return false
        if (!satelliteRegime) return false
        if (loss) return false
        val rtt = rttMs ?: return false
        // A negative RTT is never treated as phantom, and exactly 5.0 ms is kept.
        if (rtt < 0.0 || rtt >= MAX_RTT_MS) return false
        return isPublicInternetIP(target)
    }
}
