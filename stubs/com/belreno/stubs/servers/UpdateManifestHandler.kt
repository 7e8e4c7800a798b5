/*
 * Stand-in (test sources only) for downloads.example, where the app checks for updates:
 * `/download/android/version.json` describes the release the start or a test publishes through
 * system properties (version name, build, optional minimum build and message); with none
 * published it answers 404, as the real host does before a first release.
 */
package com.belreno.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

/** The update manifest. */
class UpdateManifestHandler : HttpHandler {
    override fun handle(ex: HttpExchange) {
        val latest = System.getProperty(StubServers.RELEASE_NAME)
        val build = System.getProperty(StubServers.RELEASE_BUILD)?.toIntOrNull()
        if (ex.requestURI.path != "/download/android/version.json" || latest == null || build == null) {
            return StubHttp.send(ex, 404, "not found")
        }
        val minimum = System.getProperty(StubServers.RELEASE_MINIMUM_BUILD)?.toIntOrNull()
        val message = System.getProperty(StubServers.RELEASE_MESSAGE)
        val body = buildString {
            append("{\"latest\":\"").append(latest).append("\",\"latest_build\":").append(build)
            if (minimum != null) append(",\"minimum_build\":").append(minimum)
            append(",\"download_url\":\"https://downloads.example/download/android/app-").append(latest).append(".apk\"")
            if (message != null) append(",\"message\":\"").append(message.replace("\"", "\\\"")).append('"')
            append('}')
        }
        ex.responseHeaders.set("Cache-Control", "no-cache")
        StubHttp.send(ex, 200, body, "application/json")
    }
}
