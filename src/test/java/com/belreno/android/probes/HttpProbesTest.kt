package com.belreno.android.probes

import androidx.test.core.app.ApplicationProvider
import com.belreno.android.services.AndroidBoundNetwork
import com.belreno.android.services.CronetHttpEngine
import com.belreno.stubs.servers.StubCertificate
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork

/** The HTTP probes through CronetHttpEngine (over the host's Cronet stand-in) against a loopback HTTPS server. */
@RunWith(RobolectricTestRunner::class)
class HttpProbesTest {
    private lateinit var server: HttpsServer
    private lateinit var base: String
    private lateinit var ctx: ProbeContext
    /**
     * The process-wide default context from before setUp, restored in tearDown.
     */
    private lateinit var previousTls: SSLContext
    /**
     * Total bytes read by the /__up handler across all requests; atomic because the handlers run
     * on pool threads.
     */
    private val uploaded = AtomicLong()
    /**
     * Two million zero bytes served by /oca.
     */
    private val ocaBody = ByteArray(2_000_000)

    @Before
    fun setUp() {
        // The project's stand-in CA certifies 127.0.0.1; the engine trusts the JVM's default context.
        val pass = "changeit".toCharArray()
        // Holds the generated key and certificate, and is deleted when the JVM exits.
        val store = File.createTempFile("probes-ca", ".p12").apply { deleteOnExit() }
        val serverTls = StubCertificate.make(emptyList(), store, pass)
        // The trust manager is loaded from the same store the server's certificate was written to,
        // so the client accepts that certificate.
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass) } }) }
        previousTls = SSLContext.getDefault()
        // Replaces the JVM-wide default; the engine is created after this line, so it gets this
        // context.
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) })
        // Port 0 asks for a free port, and backlog 0 uses the system default.
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(serverTls)
        // A cached pool serves the parallel throughput streams at the same time instead of one
        // after another.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/head") { ex ->
            ex.responseHeaders.add("Via", "1.1 edge")
            ex.responseHeaders.add("X-Cache", "HIT")
            ex.responseHeaders.add("Server", "stand-in")
            // A length of -1 sends the headers with no body.
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        server.createContext("/__down") { ex ->
            ex.responseHeaders.add("cf-ray", "8f1a2b-SJC")
            // Returns as many zero bytes as the bytes= query value, with a cf-ray header.
            send(ex, ByteArray(ex.requestURI.query.substringAfter("bytes=").toInt()))
        }
        server.createContext("/__up") { ex ->
            uploaded.addAndGet(ex.requestBody.use { it.readAllBytes().size.toLong() })
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        server.createContext("/oca") { ex ->
            ex.responseHeaders.add("Content-Type", "video/mp4")
            send(ex, ocaBody)
        }
        server.start()
        // The IP literal matches the certificate made for 127.0.0.1.
        base = "https://127.0.0.1:${server.address.port}"
        val http = CronetHttpEngine.create(ApplicationProvider.getApplicationContext())
        // Both callback arguments return false; ShadowNetwork supplies the Network object that
        // AndroidBoundNetwork wraps.
        ctx = ProbeContext(AndroidBoundNetwork(ShadowNetwork.newInstance(1)), http, { false }, { false }, SystemMonotonicClock())
    }

    @After
    fun tearDown() {
        server.stop(0)
        SSLContext.setDefault(previousTls)
    }

    private fun send(ex: HttpExchange, body: ByteArray) {
        // A client that has read enough may close the stream early.
        runCatching {
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        ex.close()
    }

    @Test
    fun httpHeadRowCarriesStatusAndHeadersAndRefusalIsLoss() = runBlocking {
        // Binds a free port and closes it at once, so a connection to that port is refused.
        val refused = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).run { close(); localPort }
        val rows = HttpHeadProbe(listOf("$base/head", "https://127.0.0.1:$refused/")).measure(ctx)
        // The notes carry the status and the Via, X-Cache and Server values; the refused URL gives
        // loss "1" and the reachable one "0".
        assertEquals("proto=http_head status=200 via=1.1 edge x-cache=HIT server=stand-in", rows[0].notes)
        assertEquals(listOf("0", "1"), rows.map { it.lossBool })
        // The target is host:port taken from the URL, without the scheme or path.
        assertEquals("127.0.0.1:${server.address.port}", rows[0].target)
    }

    @Test
    fun throughputMbpsComesFromTheBytesTheServerSent() = runBlocking {
        val probe = ThroughputProbe("127.0.0.1", "$base/__down?bytes={size}", "$base/__up")
        // With 200,000 bytes per download stream and 100,000 per upload stream over 4 streams, the
        // notes report 800,000 and 400,000 bytes.
        val result = probe.measureAdaptive(ctx, ThroughputProbe.SizeState(200_000L, 100_000L, 0.0))
        val down = result.rows.single { it.measurementType == "throughput_down" }
        assertTrue(down.notes, down.notes.startsWith("bytes=800000 streams=4 "))
        // The Mbps column is the bytes over the wall the rtt column reports (rounded to whole ms).
        val wallS = down.rttMs.toDouble() / 1000.0
        // rttMs is whole milliseconds, so the tolerance adds about rate / rttMs for one
        // millisecond of rounding, plus 0.01; at 64 ms and 100 Mbps that gives roughly 1.57.
        assertEquals(800_000 * 8 / wallS / 1e6, down.throughputMbps.toDouble(), 0.01 + 800_000 * 8 / wallS / 1e6 / down.rttMs.toDouble())
        val up = result.rows.single { it.measurementType == "throughput_up" }
        assertTrue(up.notes, up.notes.startsWith("bytes=400000 streams=4 "))
        // The server must have received exactly the upload bytes the notes report.
        assertEquals(400_000L, uploaded.get())
        // The next state never sizes a download stream below the per-stream floor.
        assertTrue(result.next.downPerStreamBytes >= ThroughputCalc.MIN_BYTES_PER_STREAM)
    }

    @Test
    fun preflightReadsTheLegThatCarriesCfRay() = runBlocking {
        val run = Preflight("$base/__down?bytes=1000", "$base/oca").run(ctx)
        // The first URL reaches this server, so the worker is reported as reachable, and the RTT
        // equals the cold RTT.
        assertTrue(run.result!!.workerReachable)
        assertEquals(run.result!!.rttMs, run.result!!.coldRttMs, 0.0)
        assertEquals("no_cf_ray", run.cf.err)
    }

    @Test
    fun ocaRowFromTheDiscoveredTarget() = runBlocking {
        val target = OcaTarget("$base/oca", "127.0.0.1", serverCity = "Sao Paulo", egressIsp = "Example ISP")
        // Discovery returns a fixed target with a city and an ISP, wrapped in CachedOcaDiscovery.
        val discovery = CachedOcaDiscovery(object : OcaDiscovery {
            override suspend fun discover() = target
        })
        // Passes one connection and test id 1000, which the notes report as conns=1 and
        // test_id=1000.
        val outcome = NetflixOcaProbe(discovery, null, 1, 1000, 0.0).run(ctx)
        val row = outcome.rows.single()
        assertTrue(outcome.loaded && outcome.attempted)
        assertEquals("cdn_throughput" to "netflix_oca", row.measurementType to row.target)
        assertTrue(row.throughputMbps.toDouble() > 0.0)
        assertTrue(row.notes, row.notes.contains(" content_type=video/mp4 oca_host=127.0.0.1 test_id=1000 conns=1"))
        // A city and an ISP that contain spaces are written quoted at the end of the notes.
        assertTrue(row.notes, row.notes.endsWith(" oca_city=\"Sao Paulo\" nflx_egress_isp=\"Example ISP\""))
    }
}
