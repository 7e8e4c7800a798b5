/*
 * Stand-in (test sources only) for captive.apple.com, the plain-HTTP captive-portal check:
 * every path answers the page with "Success" that ConnectivityGate looks for.
 */
package com.belreno.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

/** The captive-portal check page. */
class CaptivePortalHandler : HttpHandler {
    override fun handle(ex: HttpExchange) {
        StubHttp.send(ex, 200, "<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>\n", "text/html")
    }
}
