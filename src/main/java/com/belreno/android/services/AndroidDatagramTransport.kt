/*
 * Sends and receives UDP datagrams over one socket that is bound to the given Network at
 * construction and reused by every call until close.
 */
package com.belreno.android.services

import android.net.Network
import com.belreno.android.probes.DatagramTransport
import com.belreno.android.probes.ReceivedDatagram
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** [DatagramTransport] over a [DatagramSocket] bound to the Wi-Fi
 * [Network]. */
class AndroidDatagramTransport(
    network: Network,
) : DatagramTransport {
    /**
     * Closes the new socket before rethrowing when binding fails, so a failed construction leaks
     * nothing.
     */
    private val socket = DatagramSocket().also {
        try {
            network.bindSocket(it)
        } catch (e: Throwable) {
            it.close()
            throw e
        }
    }

    override fun send(host: String, port: Int, payload: ByteArray) {
        val address = InetAddress.getByName(host)
        socket.send(DatagramPacket(payload, payload.size, address, port))
    }

    override fun receive(timeoutMillis: Int): ByteArray {
        // Set on each call because the shared socket keeps the last timeout; an expired wait
        // throws instead of returning.
        socket.soTimeout = timeoutMillis
        // Longer datagrams are cut to 512 bytes; copyOf trims to the received length, so a 48-byte
        // datagram gives 48 bytes.
        val buf = ByteArray(512)
        val packet = DatagramPacket(buf, buf.size)
        socket.receive(packet)
        return buf.copyOf(packet.length)
    }

    override fun receiveFrom(timeoutMillis: Int): ReceivedDatagram {
        socket.soTimeout = timeoutMillis
        val buf = ByteArray(2048)
        val packet = DatagramPacket(buf, buf.size)
        socket.receive(packet)
        return ReceivedDatagram(
            buf.copyOf(packet.length),
            packet.address?.hostAddress.orEmpty(),
            packet.port,
        )
    }

    override fun close() {
        socket.close()
    }
}
