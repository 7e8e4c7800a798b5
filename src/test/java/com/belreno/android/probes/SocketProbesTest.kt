/*
 * Runs the socket probes against servers and sockets that each test opens on loopback. Every test
 * shares one ProbeContext whose network is AndroidBoundNetwork over a ShadowNetwork, with only
 * name resolution handed to the JVM's own lookup. Background threads play the far end of each
 * exchange, while the test takes the first rows from a probe's list or flow and checks the loss,
 * seq, rtt and notes columns.
 */
package com.belreno.android.probes

import androidx.test.core.app.ApplicationProvider
import com.belreno.android.services.AndroidBoundNetwork
import com.belreno.android.services.CronetHttpEngine
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork

/** The socket probes against counterparts this test starts on loopback. */
@RunWith(RobolectricTestRunner::class)
class SocketProbesTest {

    // The app's own transports over a Robolectric network; only the lookup goes straight to the
    // JVM, because Robolectric does not stand in for Network.getAllByName.
    private val net = object : BoundNetwork by AndroidBoundNetwork(ShadowNetwork.newInstance(1)) {
        // Returns every address the JVM finds for the host, as text.
        override fun resolve(host: String) = InetAddress.getAllByName(host).map { it.hostAddress }
    }
    private val ctx = ProbeContext(
        net, CronetHttpEngine.create(ApplicationProvider.getApplicationContext()), { false }, { false }, SystemMonotonicClock(),
    )
    private val loop = InetAddress.getByName("127.0.0.1")

    @Test
    fun tcpConnectGivesRttRowAndRefusedPortGivesLoss() = runBlocking {
        ServerSocket(0, 50, loop).use { server ->
            val refused = ServerSocket(0, 50, loop).run { close(); localPort }
            val rows = TcpConnectProbe(listOf("127.0.0.1:${server.localPort}", "127.0.0.1:$refused")).measure(ctx)
            assertEquals(listOf("0", "1"), rows.map { it.lossBool })
            // Rows are numbered from 1 in target order, and a refused connect leaves the rtt
            // column empty.
            assertEquals(listOf("1", "2"), rows.map { it.seq })
            assertTrue(rows[0].rttMs.toDouble() >= 0.0)
            assertEquals("", rows[1].rttMs)
        }
    }

    @Test
    fun udpDnsSkipsStaleReplyAndMatchesTransactionId() = runBlocking {
        // The probe's port is fixed at 53; a loopback alias keeps clear of any local resolver.
        val host = "127.0.53.1"
        DatagramSocket(InetSocketAddress(host, 53)).use { server ->
            server.soTimeout = 5000
            thread {
                val p = DatagramPacket(ByteArray(512), 512).also { server.receive(it) }
                val query = p.data.copyOf(p.length)
                // Sends the query back twice: first with its second byte raised by one, so the
                // transaction id no longer matches, then unchanged; the probe has to skip the
                // first reply and accept the second.
                val stale = query.copyOf().also { it[1] = (it[1] + 1).toByte() }
                server.send(DatagramPacket(stale, stale.size, p.socketAddress))
                server.send(DatagramPacket(query, query.size, p.socketAddress))
            }
            val row = UdpDnsProbe(listOf(host)).rows(ctx).first()
            assertEquals("udp", row.measurementType)
            assertEquals("0", row.lossBool)
            assertEquals("1", row.seq)
            assertTrue(row.rttMs.toDouble() >= 0.0)
        }
    }

    @Test
    fun directionalOpensSessionAndMeasuresReply() = runBlocking {
        val tcp = ServerSocket(0, 50, loop)
        // The UDP socket reuses the TCP listener's port number, so one host:port target serves
        // both the session and the measurements.
        val udp = DatagramSocket(InetSocketAddress(loop, tcp.localPort))
        val nonce = ByteArray(8) { (it + 1).toByte() }
        thread {
            runCatching {
                tcp.accept().use { s ->
                    DataInputStream(s.getInputStream()).readFully(ByteArray(8))
                    s.getOutputStream().write(ByteBuffer.allocate(16).put(byteArrayOf(68, 76, 1, 4)).putInt(77).put(nonce).array())
                }
            }
        }
        thread {
            runCatching {
                while (true) {
                    val p = DatagramPacket(ByteArray(128), 128).also { udp.receive(it) }
                    // Each reply copies the int at offset 4, the int at offset 8, the double at
                    // offset 12 and 8 bytes from offset 20 of the request, and adds sequence 9 and
                    // the name refl-a, which the notes report as rseq=9 and refl=refl-a.
                    val t = ByteBuffer.wrap(p.data)
                    // Zero hold time (t3 = t2), so the RTT is the loopback round trip.
                    val reply = ByteBuffer.allocate(128).put(byteArrayOf(68, 76, 1, 2))
                        .putInt(t.getInt(4)).putInt(9).putInt(t.getInt(8)).putDouble(t.getDouble(12))
                        .putDouble(5.0).putDouble(5.0).put(p.data, 20, 8).put("refl-a".toByteArray())
                    udp.send(DatagramPacket(reply.array(), 128, p.socketAddress))
                }
            }
        }
        try {
            val rows = withTimeout(10_000) {
                // take(2) stops the flow after the session row and the first measurement row, and
                // withTimeout fails the test if they take longer than 10 s.
                DirectionalProbe(listOf("127.0.0.1:${tcp.localPort}"), replyDrainSeconds = 0.3).rows(ctx).take(2).toList()
            }
            // The first row records that the session opened at generation 0, and the second is the
            // measurement, numbered from 0 here rather than from 1 as in the TCP rows.
            assertTrue(rows[0].notes, rows[0].notes.startsWith("directional_session gen=0 "))
            assertEquals("directional", rows[1].measurementType)
            assertEquals("0", rows[1].lossBool)
            assertEquals("0", rows[1].seq)
            assertTrue(rows[1].notes, rows[1].notes.startsWith("gen=0 refl=refl-a rseq=9 "))
            assertTrue(rows[1].rttMs.toDouble() >= 0.0)
        } finally {
            // Closing both sockets makes the blocked accept and receive calls throw, which
            // runCatching catches, so the server threads end.
            tcp.close()
            udp.close()
        }
    }

    @Test
    fun pingEchoesLoopback() = runBlocking {
        // Only the first row of the flow is read; loopback must answer with no loss.
        val row = PingProbe(listOf("127.0.0.1")).rows(ctx).first()
        assertEquals("ping", row.measurementType)
        assertEquals("0", row.lossBool)
        assertTrue(row.rttMs.toDouble() >= 0.0)
    }

    @Test
    fun dnsTimingResolvesThroughTheNetwork() = runBlocking {
        // localhost goes through the overridden resolve, and for this row type the dns column
        // equals the rtt column.
        val row = DnsTimingProbe("localhost").measure(ctx).single()
        assertEquals("dns", row.measurementType)
        assertTrue(row.notes, row.notes.startsWith("resolver=system resolved="))
        assertEquals(row.rttMs, row.dnsMs)
    }

    @Test
    fun wifiRowCarriesRssiAndNoReadingGivesNoRow() {
        // A frequency of 5180 MHz must map to channel 36 and band 5GHz, as the expected notes
        // show.
        val reading = WifiSignal(-58, WifiBands.channelFor(5180), 433, band = WifiBands.bandFor(5180), ssid = "Cafe")
        // A source that reads only with the location grant, as the SSID needs it.
        val probe = WifiSignalProbe(object : WifiSignalSource {
            override fun read(fineLocationGranted: Boolean) = reading.takeIf { fineLocationGranted }
        })
        // With grants returning true the source gives a reading, and the RSSI lands in the rtt
        // column.
        val row = probe.readRow(ctx.copy(grants = { true }))!!
        assertEquals("-58", row.rttMs)
        assertEquals("rssi=-58 channel=36 tx_rate=433Mbps band=5GHz ssid=Cafe", row.notes)
        // The shared context's grants return false, so the source returns null and the probe
        // writes no row.
        assertNull(probe.readRow(ctx))
    }
}
