/*
 * Stand-in (test sources only) for the sites the HTTP HEAD and QUIC probes reach
 * (www.google.com, google.com, cloudflare.com, www.cloudflare.com, cloudflare-quic.com): `/`
 * answers 200 with a small page; the probes time the exchange. It speaks HTTP/1.1 only, so the
 * QUIC probe records the fallback it records on any network without HTTP/3.
 */
package com.belreno.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

/** A plain site's front page. */
class HeadTargetHandler : HttpHandler {
    override fun handle(ex: HttpExchange) {
        if (ex.requestURI.path != "/") return StubHttp.send(ex, 404, "not found")
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        StubHttp.send(ex, 200, "<!DOCTYPE html><html><head><title>$host</title></head><body></body></html>\n", "text/html; charset=utf-8")
    }
}
