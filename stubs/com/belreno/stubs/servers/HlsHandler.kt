/*
 * Stand-in (test sources only) for the hosted-video host (video.example): an HLS ladder per item,
 * `/<item>/h264/master.m3u8` (every rung) and `master_<rung>.m3u8` (one rung), then
 * `<rung>/media.m3u8`, `init.mp4` and `seg_<k>.m4s` of the video made at start (HlsVideo). The
 * items are the default `v2` and those of the `hv` pack the start gives; others get 404. Every
 * answer names its colo (`x-hv-colo`) and edge cache result (`x-hv-cache`: MISS the first time a
 * file is asked for, HIT after). While `hv_disabled` is switched on, a master answers 503 with
 * `x-hv-disabled: 1`.
 */
package com.belreno.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.Collections

/** The HLS host. */
class HlsHandler : HttpHandler {
    private val video = HlsVideo()
    private val cached = Collections.synchronizedSet(HashSet<String>())

    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val m = PATH.matchEntire(path) ?: return StubHttp.send(ex, 404, "not found")
        val (item, file) = m.destructured
        val pack = System.getProperty(StubServers.HV_PACK).orEmpty()
        if (item != "v2" && ITEM_ID.findAll(pack).none { it.groupValues[1] == item }) return StubHttp.send(ex, 404, "no such item")
        ex.responseHeaders.set("x-hv-colo", StubHttp.COLO)
        ex.responseHeaders.set("x-hv-cache", if (cached.add(path)) "MISS" else "HIT")
        if (file.startsWith("master") && StubHttp.switch(StubServers.HV_DISABLED)) {
            ex.responseHeaders.set("x-hv-disabled", "1")
            return StubHttp.send(ex, 503, "hosted video disabled")
        }
        val rung = video.rungs[file.substringBefore('/')]
        when {
            file == "master.m3u8" -> playlist(ex, video.master(video.rungs.keys.toList()))
            file.startsWith("master_") -> file.removePrefix("master_").removeSuffix(".m3u8").let {
                if (it in video.rungs) playlist(ex, video.master(listOf(it))) else StubHttp.send(ex, 404, "no such rung")
            }
            rung == null -> StubHttp.send(ex, 404, "no such rung")
            file.endsWith("/media.m3u8") -> playlist(ex, rung.playlist)
            file.endsWith("/init.mp4") -> bytes(ex, rung.init, "video/mp4")
            else -> rung.segments.getOrNull(SEGMENT.matchEntire(file.substringAfter('/'))?.groupValues?.get(1)?.toIntOrNull() ?: -1)
                ?.let { bytes(ex, it, "video/iso.segment") } ?: StubHttp.send(ex, 404, "no such segment")
        }
    }

    private fun playlist(ex: HttpExchange, text: String) = StubHttp.send(ex, 200, text, "application/vnd.apple.mpegurl")

    private fun bytes(ex: HttpExchange, data: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") return ex.sendResponseHeaders(200, -1)
        ex.sendResponseHeaders(200, data.size.toLong())
        ex.responseBody.use { it.write(data) }
    }

    private companion object {
        val PATH = Regex("^/(v[0-9]{1,3}(?:/c[0-9]{1,3})?)/h264/(.+)$")
        val ITEM_ID = Regex("\"id\"\\s*:\\s*\"([^\"]+)\"")
        val SEGMENT = Regex("^seg_([0-9]+)\\.m4s$")
    }
}
