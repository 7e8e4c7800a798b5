/*
 * Stand-in (test sources only) for the speed-test Worker, a Cloudflare Worker the app reaches under
 * several host names (tcp/quic worker, preflight host): `GET /speed-test/download?bytes=N` streams
 * N bytes, `POST /speed-test/upload` counts what it receives and reports it in the headers the
 * throughput rows read. Like any Worker response, each answer carries a `cf-ray`.
 */
package com.belreno.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.Locale

/** Speed-test Worker: download and upload endpoints. */
class SpeedWorkerHandler : HttpHandler {
    override fun handle(ex: HttpExchange) {
        val headers = ex.responseHeaders
        headers.set("cf-ray", StubHttp.cfRay())
        // The protocol this server saw the request on, as the Worker reports it.
        headers.set("x-server-http-protocol", ex.protocol)
        when (ex.requestURI.path) {
            "/speed-test/download" -> {
                val n = StubHttp.query(ex)["bytes"]?.toLongOrNull()?.takeIf { it >= 0 }
                    ?: return StubHttp.send(ex, 400, "bytes=N required")
                headers.set("Cache-Control", "no-store")
                StubHttp.stream(ex, n)
            }
            "/speed-test/upload" -> {
                if (ex.requestMethod != "POST") return StubHttp.send(ex, 405, "POST only")
                val arrived = System.nanoTime()
                val up = StubHttp.drain(ex)
                headers.set("x-upload-bytes-received", up.bytes.toString())
                if (up.bytes > 0) {
                    headers.set("x-upload-first-byte-ms", ms(up.firstNanos - arrived))
                    headers.set("x-upload-active-ms", ms(up.lastNanos - up.firstNanos))
                    headers.set("x-upload-duration-ms", ms(up.lastNanos - arrived))
                }
                StubHttp.send(ex, 200, "{\"received\":${up.bytes}}", "application/json")
            }
            "/" -> StubHttp.send(ex, 200, "speed-test worker")
            else -> StubHttp.send(ex, 404, "not found")
        }
    }

    private fun ms(nanos: Long): String = "%.1f".format(Locale.ROOT, nanos / 1e6)
}
