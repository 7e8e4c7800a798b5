/*
 * Stand-in (test sources only) for fast.com: its page names the app script by a content hash
 * (`src="/app-<hex>.js"`), and that script carries the API token (`token:"…"`) made at start and
 * shared with the api.fast.com stand-in. `/` also answers the HEAD probe.
 */
package com.belreno.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.security.MessageDigest

/** fast.com's page and app script, handing out [token]. */
class FastComHandler(token: String) : HttpHandler {
    private val script = "var config={apiEndpoint:\"api.fast.com/netflix/speedtest/v2\",token:\"$token\",urlCount:5};\n"
    private val scriptPath = "/app-" + MessageDigest.getInstance("SHA-256").digest(script.toByteArray())
        .take(3).joinToString("") { "%02x".format(it) } + ".js"
    private val page = "<!DOCTYPE html><html><head><title>Internet Speed Test</title></head>" +
        "<body><div id=\"speed-value\">0</div><script src=\"$scriptPath\"></script></body></html>\n"

    override fun handle(ex: HttpExchange) {
        when (ex.requestURI.path) {
            "/" -> StubHttp.send(ex, 200, page, "text/html; charset=utf-8")
            scriptPath -> StubHttp.send(ex, 200, script, "application/javascript")
            else -> StubHttp.send(ex, 404, "not found")
        }
    }
}
