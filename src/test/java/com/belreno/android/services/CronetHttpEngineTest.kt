/*
 * Runs CronetHttpEngine's head, download, downloadWithTiming and upload against a JDK HttpsServer
 * on loopback with a self-signed certificate. setUp makes the test TLS context the JVM default,
 * restored in tearDown. It then registers three handlers: a 302 redirect, a fixed 300 000-byte
 * random payload, and an upload sink that records the received size and returns a duration header.
 * Each test compares the engine's result with what the server sent.
 */
package com.belreno.android.services

import androidx.test.core.app.ApplicationProvider
import com.belreno.android.probes.ConnTiming
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** CronetHttpEngine's jobs over the host's Cronet stand-in, against a loopback HTTPS server. */
@RunWith(RobolectricTestRunner::class)
class CronetHttpEngineTest {
    /**
     * Seed 7 gives the same bytes on every run. At 300 000 bytes the payload is larger than the
     * 100 000-byte download cap, so that test can stop early.
     */
    private val payload = Random(7).nextBytes(300_000)
    private lateinit var server: HttpsServer
    private lateinit var base: String
    private lateinit var engine: CronetHttpEngine
    /**
     * Saved so tearDown can restore the default for later tests in the same JVM.
     */
    private lateinit var previousTls: SSLContext

    /**
     * Written on a server executor thread and read on the test thread; -1 means no upload has
     * arrived.
     */
    @Volatile
    private var uploaded = -1

    @Before
    fun setUp() {
        previousTls = SSLContext.getDefault()
        // The stand-in trusts the JVM's default TLS context; the test's self-signed one becomes it.
        SSLContext.setDefault(tls)
        // Port 0 takes a free port; backlog 0 uses the system default.
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/old") { ex ->
            ex.responseHeaders.add("Location", "/bytes")
            // -1 sends the response with no body.
            ex.sendResponseHeaders(302, -1)
            ex.close()
        }
        server.createContext("/bytes") { ex ->
            ex.responseHeaders.add("Content-Type", "application/octet-stream")
            // HEAD gets the same headers with no body; GET declares the full payload length.
            ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD") -1 else payload.size.toLong())
            ex.responseBody.use { if (ex.requestMethod != "HEAD") it.write(payload) }
        }
        server.createContext("/up") { ex ->
            uploaded = ex.requestBody.use { it.readAllBytes().size }
            ex.responseHeaders.add("x-upload-duration-ms", "12.5")
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        server.start()
        // The host is the IP literal the certificate's SAN names.
        base = "https://127.0.0.1:${server.address.port}"
        engine = CronetHttpEngine.create(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() {
        // The engine closes before the server stops, and the default TLS context is restored last.
        engine.close()
        server.stop(0)
        SSLContext.setDefault(previousTls)
    }

    @Test
    fun headFollowsRedirectAndReturnsStatusAndHeaders() =
        runBlocking {
            // /old answers 302 to /bytes, so a 200 shows the redirect was followed.
            val r = engine.head("$base/old", timeoutMillis = 10_000)
            assertEquals(200, r.statusCode)
            // The server sent Content-Type; the lower-case lookup must still find it.
            assertEquals("application/octet-stream", r.header("content-type"))
        }

    @Test
    fun downloadStopsOnceMaxBytesAreIn() =
        runBlocking {
            val samples = mutableListOf<Long>()
            val r = engine.download("$base/bytes", maxBytes = 100_000, timeoutMillis = 10_000, onSample = { _, b -> samples += b })
            // The total must reach the cap and stay short of the full payload: the read stopped,
            // possibly one chunk past 100 000.
            assertTrue(r.totalBytes in 100_000 until payload.size)
            // The last sample reports the same byte count as the result.
            assertEquals(r.totalBytes, samples.last())
            assertTrue(r.ttfbMs <= r.wallMs)
        }

    @Test
    fun downloadWithTimingReadsWholeBodyAndReportsConnectionPhases() =
        runBlocking {
            val timing = CompletableDeferred<ConnTiming?>()
            // The 10 000 000-byte cap exceeds the payload, so the whole body is read.
            val r = engine.downloadWithTiming("$base/bytes", 10_000_000, 10_000, emptyMap()) { timing.complete(it) }
            assertEquals(payload.size.toLong(), r.totalBytes)
            // As with Cronet, the timing comes from the request-finished listener, after the body.
            val t = withTimeout(5_000) { timing.await() }!!
            // The first request on a new engine uses a fresh connection, so reused is false.
            assertFalse(t.reused!!)
        }

    @Test
    fun uploadSendsAllBytesAndReadsServerDuration() =
        runBlocking {
            val r = engine.upload("$base/up", bytes = 200_000, timeoutMillis = 10_000)
            assertEquals(200_000L, r.bytesSent)
            assertEquals(200_000, uploaded)
            assertEquals(12.5, r.serverDurationMs!!, 0.0)
            // Sending must start no later than the response does.
            assertTrue(r.sendingStartEpochMs!! <= r.responseStartEpochMs!!)
        }

    private companion object {
        /** One self-signed loopback certificate for all tests, made with the JDK's keytool. */
        val tls: SSLContext by lazy {
            // Must match the -storepass given to keytool below.
            val pass = "changeit".toCharArray()
            // The temp file is deleted at once, so only its unique name is kept and keytool
            // creates the store there; deleteOnExit removes it afterwards.
            val file = File.createTempFile("cronet-test", ".p12").apply { delete(); deleteOnExit() }
            // Uses the keytool of the JDK running the tests.
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p =
                ProcessBuilder(
                    keytool, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12", "-storepass", "changeit",
                    "-alias", "loopback", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                ).redirectErrorStream(true).start()
            // A non-zero exit fails setup with keytool's merged output as the message.
            check(p.waitFor() == 0) { p.inputStream.bufferedReader().readText() }
            val ks = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
            // A key entry's own certificate counts as trusted, so the one store serves both sides.
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
            // A null SecureRandom lets the context use its default source.
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
        }
    }
}
