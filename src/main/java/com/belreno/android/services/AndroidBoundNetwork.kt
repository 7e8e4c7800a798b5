package com.belreno.android.services

import android.net.Network
import com.belreno.android.probes.BoundNetwork
import com.belreno.android.probes.DatagramTransport
import com.belreno.android.probes.IcmpTransport
import com.belreno.android.probes.TcpConn
import java.net.InetSocketAddress
import java.net.Socket

/**
 * [BoundNetwork] backed by an Android [Network]. Every socket — UDP,
 * TCP, ICMP — and every DNS lookup goes through that [Network], so probe
 * traffic stays on it.
 */
class AndroidBoundNetwork(
    private val network: Network,
) : BoundNetwork {
    override fun openDatagram(): DatagramTransport = AndroidDatagramTransport(network)

    override fun connectTcp(
        host: String,
        port: Int,
        timeoutMillis: Int,
    ) {
        // Only checks that a connection can be made; `use` closes the socket whether connect
        // succeeds or throws.
        Socket().use { socket ->
            network.bindSocket(socket)
            socket.connect(InetSocketAddress(host, port), timeoutMillis)
        }
    }

    /** Opens one stream on the bound network, using [timeoutMillis] for
     * both the connect and reads. Closes the socket if setup fails. */
    override fun openTcp(
        host: String,
        port: Int,
        timeoutMillis: Int,
    ): TcpConn {
        val socket = Socket()
        try {
            // Binding must come before connect; Android refuses to bind a socket that is already
            // connected.
            network.bindSocket(socket)
            socket.connect(InetSocketAddress(host, port), timeoutMillis)
            // The connect timeout is passed separately, so this read timeout only applies to later
            // reads.
            socket.soTimeout = timeoutMillis
        } catch (e: Throwable) {
            socket.close()
            throw e
        }
        return AndroidTcpConn(socket)
    }

    override fun openIcmp(): IcmpTransport = AndroidIcmpTransport(network)

    /**
     * Entries without a host address are dropped. A name with no addresses fails in getAllByName
     * rather than returning an empty list.
     */
    override fun resolve(host: String): List<String> = network.getAllByName(host).mapNotNull { it.hostAddress }
}
