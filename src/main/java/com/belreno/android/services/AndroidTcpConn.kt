/*
 * Adapts a Socket to TcpConn, flushing after each send and looping reads until exactly n bytes
 * arrive.
 */
package com.belreno.android.services

import com.belreno.android.probes.TcpConn
import java.io.EOFException
import java.net.Socket

/** [TcpConn] over a [Socket]. */
internal class AndroidTcpConn(private val socket: Socket) : TcpConn {
    private val out = socket.getOutputStream()
    private val inp = socket.getInputStream()
    override fun send(bytes: ByteArray) { out.write(bytes); out.flush() }
    override fun recvExact(n: Int): ByteArray {
        val buf = ByteArray(n)
        var read = 0
        while (read < n) {
            // read can return fewer bytes than requested, so the loop resumes at offset read; a
            // negative result means the stream ended early.
            val r = inp.read(buf, read, n - read)
            if (r < 0) throw EOFException("tcp closed after $read/$n bytes")
            read += r
        }
        return buf
    }
    override fun close() = socket.close()
}
