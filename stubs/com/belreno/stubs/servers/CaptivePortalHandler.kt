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
        if (System.getProperty(StubServers.CAPTIVE) == "true") {
            StubHttp.send(ex, 200, "<HTML><HEAD><TITLE>Sign in</TITLE></HEAD><BODY>Sign in to use this network</BODY></HTML>\n", "text/html")
            return
        }
        StubHttp.send(ex, 200, "<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>\n", "text/html")
    }
}
