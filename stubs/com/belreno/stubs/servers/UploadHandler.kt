/*
 * Stand-in (test sources only) for the upload endpoint that R2Client PUTs captures and markers
 * to: it checks the bearer token, stores each object under its key as a file in the upload folder
 * (`PUT /c/<id>/meta.json` → `<folder>/c/<id>/meta.json`), answers 200, or 409 when the key
 * is already stored, and 429 with `Retry-After` while the start or a test says it is busy.
 */
package com.belreno.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.StandardOpenOption

/** The upload endpoint. */
class UploadHandler : HttpHandler {
    override fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "PUT") return StubHttp.send(ex, 405, "PUT only")
        val token = System.getProperty(StubServers.UPLOAD_TOKEN, StubServers.DEFAULT_UPLOAD_TOKEN)
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") return StubHttp.send(ex, 401, "bad token")
        val body = ex.requestBody.use { it.readBytes() }
        System.getProperty(StubServers.UPLOAD_RETRY_AFTER)?.let {
            ex.responseHeaders.set("Retry-After", it)
            return StubHttp.send(ex, 429, "busy")
        }
        val key = ex.requestURI.path.removePrefix("/")
        val root = StubServers.uploadDir().toPath().toAbsolutePath().normalize()
        val file = root.resolve(key).normalize()
        if (key.isEmpty() || !file.startsWith(root) || file == root) return StubHttp.send(ex, 400, "bad key")
        Files.createDirectories(file.parent)
        try {
            Files.write(file, body, StandardOpenOption.CREATE_NEW)
        } catch (_: FileAlreadyExistsException) {
            return StubHttp.send(ex, 409, "exists")
        }
        StubHttp.send(ex, 200, "stored")
    }
}
