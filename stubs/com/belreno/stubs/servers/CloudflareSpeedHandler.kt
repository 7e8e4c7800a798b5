/*
 * Stand-in (test sources only) for speed.cloudflare.com: `GET /__down?bytes=N` answers exactly N
 * bytes and `POST /__up` reads the whole upload, each with the `cf-ray` and `cf-meta-colo` headers
 * the preflight and throughput rows read.
 */
package com.belreno.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

/** Cloudflare's speed-test endpoints. */
class CloudflareSpeedHandler : HttpHandler {
    override fun handle(ex: HttpExchange) {
        ex.responseHeaders.set("cf-ray", StubHttp.cfRay())
        ex.responseHeaders.set("cf-meta-colo", StubHttp.COLO)
        when (ex.requestURI.path) {
            "/__down" -> {
                val n = StubHttp.query(ex)["bytes"]?.toLongOrNull()?.takeIf { it >= 0 }
                    ?: return StubHttp.send(ex, 400, "bytes=N required")
                StubHttp.stream(ex, n)
            }
            "/__up" -> {
                if (ex.requestMethod != "POST") return StubHttp.send(ex, 405, "POST only")
                StubHttp.drain(ex)
                StubHttp.send(ex, 200, "")
            }
            "/" -> StubHttp.send(ex, 200, "speed test")
            else -> StubHttp.send(ex, 404, "not found")
        }
    }
}
