package com.belreno.android.probes

import java.io.IOException

/**
 * Datagram sibling of [BoundNetwork]'s TCP transports.
 */
interface DatagramTransport : AutoCloseable {
    /**
     * Sends one datagram carrying payload to host:port.
     */
    @Throws(IOException::class)
    fun send(host: String, port: Int, payload: ByteArray)

    /**
     * Waits up to timeoutMillis for one datagram and returns only its bytes, without the sender.
     */
    @Throws(IOException::class)
    fun receive(timeoutMillis: Int): ByteArray

    /**
     * Like [receive] but returns a [ReceivedDatagram].
     */
    @Throws(IOException::class)
    fun receiveFrom(timeoutMillis: Int): ReceivedDatagram
}
