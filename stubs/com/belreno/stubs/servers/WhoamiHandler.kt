/*
 * Stand-in (test sources only) for the egress echo (`/whoami` on netcheck.example): answers the
 * caller's address as this server sees it, and the switches the start or a test gives as system
 * properties: `speedtest_ab` and `hv_disabled` (true/false) and, when set, the hosted-video pack
 * `hv` (its JSON as given).
 */
package com.belreno.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

/** The egress echo. */
class WhoamiHandler : HttpHandler {
    override fun handle(ex: HttpExchange) {
        if (ex.requestURI.path != "/whoami") return StubHttp.send(ex, 404, "not found")
        val ip = ex.remoteAddress.address.hostAddress
        val hv = System.getProperty(StubServers.HV_PACK)?.let { ",\"hv\":$it" }.orEmpty()
        val body = "{\"ip\":\"$ip\",\"speedtest_ab\":${StubHttp.switch(StubServers.SPEEDTEST_AB)}," +
            "\"hv_disabled\":${StubHttp.switch(StubServers.HV_DISABLED)}$hv}"
        ex.responseHeaders.set("Cache-Control", "no-store")
        StubHttp.send(ex, 200, body, "application/json")
    }
}
