package com.belreno.android.probes

import java.io.IOException

/**
 * Transport abstraction for ICMP echo.
 */
interface IcmpTransport : AutoCloseable {
    /**
     * Send a single ICMP echo request to [host], wait up to [timeoutMillis]
     * milliseconds for a matching reply (correlated by [seq]), and return the
     * round-trip time in milliseconds. Throws [IOException] on failure.
     */
    @Throws(IOException::class)
    fun echo(host: String, seq: Int, timeoutMillis: Int): Double
}
