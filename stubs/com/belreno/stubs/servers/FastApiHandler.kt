/*
 * Stand-in (test sources only) for api.fast.com: `GET /netflix/speedtest/v2?token=T&urlCount=N`
 * checks the token that fast.com's app script hands out and answers the JSON the OCA discovery
 * reads: N signed test URLs on the OCA stand-in with its location, and the caller's address and
 * location as this server sees them. A wrong token gets 403.
 */
package com.belreno.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

/** The fast.com API, naming [oca] to callers that show [token]. */
class FastApiHandler(private val token: String, private val oca: OcaHandler) : HttpHandler {
    override fun handle(ex: HttpExchange) {
        if (ex.requestURI.path == "/") return StubHttp.send(ex, 200, "fast api")
        if (ex.requestURI.path != "/netflix/speedtest/v2") return StubHttp.send(ex, 404, "not found")
        val q = StubHttp.query(ex)
        if (q["token"] != token) return StubHttp.send(ex, 403, "{\"error\":\"invalid token\"}", "application/json")
        val count = q["urlCount"]?.toIntOrNull()?.coerceIn(1, 5) ?: 5
        val location = "{\"city\":\"${StubHttp.CITY}\",\"country\":\"${StubHttp.COUNTRY}\"}"
        val targets = (0 until count).joinToString(",") { "{\"url\":\"${oca.signedUrl(it)}\",\"location\":$location}" }
        val ip = ex.remoteAddress.address.hostAddress
        // The caller is on this machine, so its network is loopback, at the stand-ins' own site.
        val client = "{\"ip\":\"$ip\",\"asn\":\"0\",\"isp\":\"Loopback\",\"location\":$location}"
        StubHttp.send(ex, 200, "{\"client\":$client,\"targets\":[$targets]}", "application/json")
    }
}
