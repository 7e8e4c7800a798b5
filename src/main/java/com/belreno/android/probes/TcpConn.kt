package com.belreno.android.probes

import java.io.IOException

/** A connected byte stream. */
interface TcpConn : AutoCloseable {
    /**
     * Declaring IOException lets Java callers see it as a checked exception.
     */
    @Throws(IOException::class)
    fun send(bytes: ByteArray)
    /** Receives [n] bytes. */
    @Throws(IOException::class)
    fun recvExact(n: Int): ByteArray
}
