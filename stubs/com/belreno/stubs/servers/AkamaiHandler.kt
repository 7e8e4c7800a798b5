/*
 * Stand-in (test sources only) for the Akamai edge serving dash.akamaized.net: the 100 MB test
 * object at /akamai/dlm/100MB.bin, and `/` for the HEAD probe. Like an Akamai edge, it names
 * itself in `X-Cache` (its host name encodes the address it answered on, TCP_MISS the first time
 * an object is asked for, TCP_MEM_HIT after) and `X-Serial` only when the request carries the
 * `Pragma: akamai-x-…` debug header.
 */
package com.belreno.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.Collections
import java.util.concurrent.ThreadLocalRandom

/** Akamai's test object. */
class AkamaiHandler : HttpHandler {
    private val cached = Collections.synchronizedSet(HashSet<String>())
    private val serial = ThreadLocalRandom.current().nextInt(1000, 99999).toString()

    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path == "/") return StubHttp.send(ex, 200, "akamai edge")
        if (path != OBJECT) return StubHttp.send(ex, 404, "not found")
        val pragma = ex.requestHeaders.getFirst("Pragma").orEmpty()
        val hit = !cached.add(path)
        if ("akamai-x-cache-on" in pragma) {
            val edge = "a" + ex.localAddress.address.hostAddress.replace('.', '-') + ".deploy.static.akamaitechnologies.com"
            ex.responseHeaders.set("X-Cache", "${if (hit) "TCP_MEM_HIT" else "TCP_MISS"} from $edge (AkamaiGHost) (-)")
        }
        if ("akamai-x-serial-no" in pragma) ex.responseHeaders.set("X-Serial", serial)
        StubHttp.stream(ex, SIZE)
    }

    private companion object {
        const val OBJECT = "/akamai/dlm/100MB.bin"
        const val SIZE = 100L * 1024 * 1024
    }
}
