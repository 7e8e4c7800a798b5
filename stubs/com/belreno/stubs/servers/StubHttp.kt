/*
 * Shared plumbing of the stand-in HTTP(S) servers (test sources only): answering an exchange,
 * streaming a body of a given length, draining an upload, reading the query, and the site these
 * stand-ins play (one edge location, the way each real service answers from its nearest edge).
 */
package com.belreno.stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.concurrent.ThreadLocalRandom

/** Helpers the stand-in handlers share. */
object StubHttp {
    /** IATA code of the site the stand-ins answer from (Cloudflare colo, video colo, Akamai edge). */
    const val COLO = "DFW"

    /** City and country of that site, as the OCA and API stand-ins report them. */
    const val CITY = "Dallas"
    const val COUNTRY = "US"

    // One block of random bytes, repeated: bodies are not compressible, as a real test file is not.
    private val BLOCK = ByteArray(64 * 1024).also { ThreadLocalRandom.current().nextBytes(it) }

    /** Answers [status] with [body] (no body for HEAD). */
    fun send(ex: HttpExchange, status: Int, body: String, type: String = "text/plain; charset=utf-8") {
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(status, -1)
            return
        }
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Answers 200 with exactly [n] body bytes, written as the client reads them. */
    fun stream(ex: HttpExchange, n: Long) {
        ex.responseHeaders.set("Content-Type", "application/octet-stream")
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", n.toString())
            ex.sendResponseHeaders(200, -1)
            return
        }
        // Length 0 means chunked to the JDK server, so an empty body is sent as "no body".
        ex.sendResponseHeaders(200, if (n == 0L) -1 else n)
        ex.responseBody.use { out ->
            var left = n
            while (left > 0) {
                val k = minOf(left, BLOCK.size.toLong()).toInt()
                out.write(BLOCK, 0, k)
                left -= k
            }
        }
    }

    /** Reads the request body to its end; returns its byte count and when its first and last bytes came. */
    fun drain(ex: HttpExchange): Upload {
        val buf = ByteArray(64 * 1024)
        var total = 0L
        var first = 0L
        var last = 0L
        ex.requestBody.use { input ->
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                last = System.nanoTime()
                if (total == 0L && n > 0) first = last
                total += n
            }
        }
        return Upload(total, first, last)
    }

    /** A drained upload: [bytes] received, first and last byte times (System.nanoTime, 0 if none). */
    class Upload(val bytes: Long, val firstNanos: Long, val lastNanos: Long)

    /** The request's query parameters (last one wins). */
    fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    /** A Cloudflare ray id: 16 hex digits of this request's id, then the colo. */
    fun cfRay(): String = "%016x-%s".format(ThreadLocalRandom.current().nextLong(), COLO)

    /** A switch the start or a test sets as a system property, read on every request. */
    fun switch(name: String): Boolean = System.getProperty(name) == "true"
}
