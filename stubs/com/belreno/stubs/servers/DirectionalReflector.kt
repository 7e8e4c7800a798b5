/*
 * Stand-in (test sources only) for the directional-UDP reflector (dfw.reflector.example), on TCP
 * and UDP of one port. TCP: an 8-byte HELLO ("DL" 1 3, token) gets a 16-byte SESSION ("DL" 1 4,
 * session id, 8-byte nonce), then the connection closes. UDP: each 128-byte TEST ("DL" 1 1,
 * session id, client seq, t1, nonce) of a known session with its nonce is answered from the same
 * address with a 128-byte REPLY ("DL" 1 2, session id, reflector seq, client seq, t1, t2 =
 * receive time, t3 = send time, both seconds on this server's clock, nonce, reflector id).
 */
package com.belreno.stubs.servers

import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** The reflector on [address]:[port]. */
class DirectionalReflector(address: InetAddress, port: Int) {
    private val random = SecureRandom()
    private val sessions = ConcurrentHashMap<Int, Session>()
    private val tcp = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(address, port)) }
    private val udp = DatagramSocket(InetSocketAddress(address, port))

    private class Session(val nonce: ByteArray, val seq: AtomicInteger = AtomicInteger())

    init {
        thread(isDaemon = true, name = "reflector-tcp") {
            while (true) tcp.accept().let { thread(isDaemon = true, name = "reflector-control") { control(it) } }
        }
        thread(isDaemon = true, name = "reflector-udp") { while (true) reflect() }
    }

    private fun control(socket: Socket) = socket.use {
        runCatching {
            it.soTimeout = 5000
            val hello = ByteArray(8).also { b -> DataInputStream(it.getInputStream()).readFully(b) }
            if (!header(hello, T_HELLO)) return@runCatching
            val id = random.nextInt()
            val nonce = ByteArray(8).also(random::nextBytes)
            // The table is bounded: once many sessions are open, one is forgotten for the new one.
            if (sessions.size >= MAX_SESSIONS) sessions.keys.firstOrNull()?.let(sessions::remove)
            sessions[id] = Session(nonce)
            it.getOutputStream().write(ByteBuffer.allocate(16).put(MAGIC).put(T_SESSION).putInt(id).put(nonce).array())
        }
    }

    private fun reflect() {
        val packet = DatagramPacket(ByteArray(2048), 2048)
        udp.receive(packet)
        val t2 = now()
        if (packet.length != SIZE) return
        val test = ByteBuffer.wrap(packet.data, 0, SIZE)
        if (!header(packet.data, T_TEST)) return
        val session = sessions[test.getInt(4)] ?: return
        val nonce = packet.data.copyOfRange(20, 28)
        if (!nonce.contentEquals(session.nonce)) return
        val reply = ByteBuffer.allocate(SIZE).put(MAGIC).put(T_REPLY).putInt(test.getInt(4))
            .putInt(session.seq.incrementAndGet()).putInt(test.getInt(8)).putDouble(test.getDouble(12))
            .putDouble(t2)
        reply.putDouble(now()).put(nonce).put(REFL_ID)
        udp.send(DatagramPacket(reply.array(), SIZE, packet.socketAddress))
    }

    private fun header(b: ByteArray, type: Byte): Boolean =
        b[0] == MAGIC[0] && b[1] == MAGIC[1] && b[2] == MAGIC[2] && b[3] == type

    // Wall-clock seconds with nanosecond resolution: the reflector's own clock.
    private fun now(): Double = Instant.now().let { it.epochSecond + it.nano / 1e9 }

    private companion object {
        val MAGIC = byteArrayOf('D'.code.toByte(), 'L'.code.toByte(), 1)
        const val T_TEST: Byte = 1
        const val T_REPLY: Byte = 2
        const val T_HELLO: Byte = 3
        const val T_SESSION: Byte = 4
        const val SIZE = 128
        const val MAX_SESSIONS = 1024
        val REFL_ID = "stub-dfw".toByteArray(Charsets.US_ASCII)
    }
}
