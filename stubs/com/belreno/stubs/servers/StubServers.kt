/*
 * Starts every stand-in server the app talks to, on loopback (127.0.0.1) and on the ports the app
 * uses (test sources only): HTTPS on 443 routed by Host to the stand-in of each service, plain
 * HTTP on 80 (captive-portal check), the directional reflector on TCP and UDP 5000, and a DNS
 * responder on UDP 53. The host names reach them through the hosts file the JVM is given
 * (-Djdk.net.hosts.file=stubs/hosts), the fixed IPs through -Dbelreno.fixedIpHost=127.0.0.1, and
 * TLS trusts them through the trust store written here at each start (-Djavax.net.ssl.trustStore).
 * Binding ports below 1024 needs root, as in CI.
 *
 * Switches, read on every request from system properties so that the start (-D…) and tests
 * (System.setProperty) set them alike: the constants below.
 */
package com.belreno.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** The stand-in servers: [start] from a test, or run [main]. */
object StubServers {
    /** `/whoami` switch: `true` turns the speed-test A/B on. */
    const val SPEEDTEST_AB = "stubs.speedtest_ab"

    /** `/whoami` and video switch: `true` disables hosted video (and masters answer 503). */
    const val HV_DISABLED = "stubs.hv_disabled"

    /** The hosted-video pack (`hv`) `/whoami` hands out, as JSON; its items are served too. */
    const val HV_PACK = "stubs.hv"

    /** Captive-portal check switch: `true` answers it with a sign-in page. */
    const val CAPTIVE = "stubs.captive"

    /** Bearer token the upload endpoint accepts (default [DEFAULT_UPLOAD_TOKEN]). */
    const val UPLOAD_TOKEN = "stubs.upload.token"
    const val DEFAULT_UPLOAD_TOKEN = "stand-in-upload-token"

    /** When set (seconds), the upload endpoint answers 429 with this `Retry-After`. */
    const val UPLOAD_RETRY_AFTER = "stubs.upload.retry_after"

    /** Folder the upload endpoint stores objects in (default target/stub-uploads). */
    const val UPLOAD_DIR = "stubs.upload.dir"

    /** The published release that version.json describes: name, build, minimum build, message. */
    const val RELEASE_NAME = "stubs.release.latest"
    const val RELEASE_BUILD = "stubs.release.build"
    const val RELEASE_MINIMUM_BUILD = "stubs.release.minimum_build"
    const val RELEASE_MESSAGE = "stubs.release.message"

    /** Host of the upload endpoint: `https://upload.example/<key>`. */
    const val UPLOAD_HOST = "upload.example"

    private const val OCA_HOST = "oca.nflxvideo.example"

    // Set once the servers run in this JVM; a property, because Robolectric loads this class
    // again in each of its sandboxes.
    private const val RUNNING = "stubs.running"

    private val LOOPBACK = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))

    /** The folder uploaded objects are stored in, one file per key. */
    fun uploadDir(): File = File(System.getProperty(UPLOAD_DIR, "target/stub-uploads"))

    /** Starts all stand-ins once per JVM; later calls return at once. They run until the JVM ends. */
    fun start(): Unit = synchronized(System.getProperties()) {
        if (System.getProperty(RUNNING) != null) return
        val token = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        val oca = OcaHandler(OCA_HOST)
        val worker = SpeedWorkerHandler()
        val whoami = WhoamiHandler()
        val site = HeadTargetHandler()
        val routes: Map<String, HttpHandler> = mapOf(
            "upload.workers.linkcheck.example" to worker,
            "workers.linkcheck.example" to worker,
            "tcp.linkcheck-net.example" to worker,
            "quic.linkcheck.example" to worker,
            "speed.cloudflare.com" to CloudflareSpeedHandler(),
            "dash.akamaized.net" to AkamaiHandler(),
            "fast.com" to FastComHandler(token),
            "api.fast.com" to FastApiHandler(token, oca),
            OCA_HOST to oca,
            "netcheck.example" to whoami,
            "video.example" to HlsHandler(),
            "downloads.example" to UpdateManifestHandler(),
            UPLOAD_HOST to UploadHandler(),
            "www.google.com" to site,
            "google.com" to site,
            "cloudflare.com" to site,
            "www.cloudflare.com" to site,
            "cloudflare-quic.com" to site,
        )
        // The JVM trusts what this start certifies: the trust store it is given is written here.
        val trustStore = File(System.getProperty("javax.net.ssl.trustStore") ?: "target/stubs-truststore.p12")
        val password = System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit"
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        val tls = StubCertificate.make(routes.keys, trustStore, password.toCharArray())
        // TLS used earlier in this JVM (a test class before the first start) loaded the default
        // context from the old store: the default trusts the store just written from now on.
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(KeyStore.getInstance("PKCS12").apply { trustStore.inputStream().use { load(it, password.toCharArray()) } })
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) })
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().socketFactory)

        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        HttpsServer.create(InetSocketAddress(LOOPBACK, 443), 256).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { ex ->
                val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
                route(ex) { (routes[host] ?: HttpHandler { StubHttp.send(it, 421, "no stand-in for $host") }).handle(it) }
            }
            executor = pool
            start()
        }
        val portal = CaptivePortalHandler()
        HttpServer.create(InetSocketAddress(LOOPBACK, 80), 64).apply {
            createContext("/") { ex -> route(ex, portal::handle) }
            executor = pool
            start()
        }
        DirectionalReflector(LOOPBACK, 5000)
        DnsResponder(LOOPBACK, 53, File(System.getProperty("jdk.net.hosts.file") ?: "stubs/hosts"))
        System.setProperty(RUNNING, "true")
    }

    // A client that goes away mid-answer (a speed test stopping its download) is normal here.
    private fun route(ex: HttpExchange, handler: (HttpExchange) -> Unit) {
        try {
            handler(ex)
        } catch (_: IOException) {
        } finally {
            ex.close()
        }
    }

    /** Runs the stand-ins until stopped (Ctrl-C); prints where the trust store and uploads are. */
    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("stand-in servers on 127.0.0.1: https 443, http 80, reflector tcp+udp 5000, dns udp 53")
        println("trust store: ${System.getProperty("javax.net.ssl.trustStore")}  uploads: ${uploadDir()}")
        Thread.currentThread().join()
    }
}
