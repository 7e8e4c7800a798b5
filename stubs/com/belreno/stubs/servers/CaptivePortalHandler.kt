/*
 * Stand-in (test sources only) for captive.apple.com, the plain-HTTP captive-portal check:
 * every path answers the page with "Success" that ConnectivityGate looks for, or, with
 * -Dstubs.captive=true, a network's sign-in page in its place.
 */
package com.belreno.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

/** The captive-portal check page. */
class CaptivePortalHandler : HttpHandler {
    override fun handle(ex: HttpExchange) {
        val (title, body) = if (System.getProperty(StubServers.CAPTIVE) == "true") "Sign in" to "Sign in to use this network" else "Success" to "Success"
        StubHttp.send(ex, 200, "<HTML><HEAD><TITLE>$title</TITLE></HEAD><BODY>$body</BODY></HTML>\n", "text/html")
    }
}
