package com.belreno.android.probes

import java.io.IOException
import java.net.UnknownHostException

/**
 * Pins all traffic the implementing transports open to a single network.
 */
interface BoundNetwork {

    /** TCP connection bound to the network. */
    @Throws(IOException::class)
    fun openTcp(host: String, port: Int, timeoutMillis: Int): TcpConn

    /**
     * The returned transport is AutoCloseable; the caller closes it when done.
     */
    @Throws(IOException::class)
    fun openDatagram(): DatagramTransport

    /** Opens an ICMP transport on the bound network. */
    fun openIcmp(): IcmpTransport

    /** Resolves [host] to its addresses. */
    @Throws(UnknownHostException::class)
    fun resolve(host: String): List<String>

    /**
     * Connect a bound TCP socket to [host]:[port] within [timeoutMillis]. Throws on connect
     * failure/timeout.
     */
    @Throws(IOException::class)
    fun connectTcp(host: String, port: Int, timeoutMillis: Int)
}
