/*
 * Stand-in (test sources only) for a Netflix Open Connect Appliance (OCA), the cache that
 * api.fast.com names for a speed test. It serves its large test body only at URLs that the API
 * signed (HMAC of the expiry with a key shared with the API stand-in) and that have not expired;
 * any other request is refused with 403, as a real OCA refuses unsigned ones.
 */
package com.belreno.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The OCA: signs test URLs for the API stand-in and serves them. */
class OcaHandler(private val host: String) : HttpHandler {
    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /** A test URL on this OCA for connection [n], valid for one hour. */
    fun signedUrl(n: Int): String {
        val expiry = System.currentTimeMillis() / 1000 + 3600
        return "https://$host/speedtest?c=${StubHttp.COUNTRY.lowercase()}&n=$n&v=1&e=$expiry&t=${sign(expiry)}"
    }

    override fun handle(ex: HttpExchange) {
        if (ex.requestURI.path == "/") return StubHttp.send(ex, 200, "open connect")
        val q = StubHttp.query(ex)
        val expiry = q["e"]?.toLongOrNull()
        val valid = ex.requestURI.path == "/speedtest" && expiry != null &&
            expiry >= System.currentTimeMillis() / 1000 &&
            MessageDigest.isEqual(sign(expiry).toByteArray(), q["t"].orEmpty().toByteArray())
        if (!valid) return StubHttp.send(ex, 403, "forbidden")
        StubHttp.stream(ex, SIZE)
    }

    private fun sign(expiry: Long): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        return mac.doFinal(expiry.toString().toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
    }

    private companion object {
        /** Bytes of the test body: more than a client's 50 MB per fetch. */
        const val SIZE = 250L * 1000 * 1000
    }
}
