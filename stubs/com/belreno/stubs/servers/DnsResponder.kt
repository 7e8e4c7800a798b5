/*
 * Stand-in (test sources only) for the plain UDP/53 DNS resolvers the UDP DNS probe asks: it
 * answers each query with the query's transaction id and question, and A/AAAA records for the
 * names in the hosts file the JVM is given (jdk.net.hosts.file), NXDOMAIN for any other name.
 */
package com.belreno.stubs.servers

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/** A resolver on [address]:[port] answering from [hosts]. */
class DnsResponder(address: InetAddress, port: Int, hosts: File) {
    private val socket = DatagramSocket(InetSocketAddress(address, port))

    // Name → addresses, from the hosts file's "address name..." lines.
    private val names: Map<String, List<InetAddress>> = hosts.readLines()
        .map { it.substringBefore('#').trim().split(Regex("\\s+")) }
        .filter { it.size >= 2 }
        .flatMap { f -> f.drop(1).map { it.lowercase() to InetAddress.getByName(f[0]) } }
        .groupBy({ it.first }, { it.second })

    init {
        thread(isDaemon = true, name = "dns-udp") {
            while (true) {
                val packet = DatagramPacket(ByteArray(512), 512)
                socket.receive(packet)
                answer(packet.data.copyOf(packet.length))?.let { socket.send(DatagramPacket(it, it.size, packet.socketAddress)) }
            }
        }
    }

    private fun answer(q: ByteArray): ByteArray? {
        if (q.size < 12) return null
        // The question: labels up to the root, then type and class.
        var i = 12
        val labels = ArrayList<String>()
        while (i < q.size && q[i].toInt() != 0) {
            val n = q[i].toInt() and 0xFF
            if (n > 63 || i + 1 + n > q.size) return reply(q, 1, 12, emptyList(), 0)
            labels.add(String(q, i + 1, n, Charsets.US_ASCII))
            i += 1 + n
        }
        val end = i + 5
        if (end > q.size) return reply(q, 1, 12, emptyList(), 0)
        val type = ((q[i + 1].toInt() and 0xFF) shl 8) or (q[i + 2].toInt() and 0xFF)
        val found = names[labels.joinToString(".").lowercase()] ?: return reply(q, 3, end, emptyList(), type)
        val records = found.filter { if (type == 1) it is Inet4Address else type == 28 && it !is Inet4Address }
        return reply(q, 0, end, records, type)
    }

    private fun reply(q: ByteArray, rcode: Int, questionEnd: Int, records: List<InetAddress>, type: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(q, 0, 2)
        // QR=1, the query's opcode and RD, RA=1, then the rcode.
        out.write(0x80 or (q[2].toInt() and 0x79))
        out.write(0x80 or rcode)
        out.write(byteArrayOf(0, if (questionEnd > 12) 1 else 0, 0, records.size.toByte(), 0, 0, 0, 0))
        out.write(q, 12, questionEnd - 12)
        for (a in records) {
            val data = a.address
            out.write(byteArrayOf(0xC0.toByte(), 12, 0, type.toByte(), 0, 1, 0, 0, 0, 60, 0, data.size.toByte()))
            out.write(data)
        }
        return out.toByteArray()
    }
}
