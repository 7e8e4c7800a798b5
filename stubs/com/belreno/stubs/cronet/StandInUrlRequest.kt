/*
 * Stand-in (test sources only) for Cronet's native UrlRequest: carries one request out for real
 * over java.net.HttpURLConnection on the caller's executor and measures it while doing so.
 */
// Cronet's engine builder hands out its Experimental* types, which its API marks deprecated.
@file:Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")

package com.belreno.stubs.cronet

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.nio.ByteBuffer
import java.util.AbstractMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import org.chromium.net.CallbackException
import org.chromium.net.CronetException
import org.chromium.net.ExperimentalUrlRequest
import org.chromium.net.RequestFinishedInfo
import org.chromium.net.UploadDataProvider
import org.chromium.net.UploadDataSink
import org.chromium.net.UrlRequest

/**
 * One request over [HttpURLConnection]. Each step (connect and send, each read, the end) is a task
 * on [executor], run one after another, and calls [callback] from there as Cronet does. Redirects
 * are handed to [callback] and followed only on [followRedirect]. The body comes from [upload]
 * through an [UploadDataSink] on [uploadExecutor]. [listeners] hear how it ended.
 */
class StandInUrlRequest(
    private var url: String,
    private val callback: UrlRequest.Callback,
    private val executor: Executor,
    private var method: String,
    private val headers: List<Pair<String, String>>,
    private var upload: UploadDataProvider?,
    private val uploadExecutor: Executor?,
    private val listeners: List<RequestFinishedInfo.Listener>,
) : ExperimentalUrlRequest() {
    private val urlChain = mutableListOf(url)
    private val stamps = StandInFinishedInfo.Stamps()
    private val done = AtomicBoolean(false)
    private val queue = ArrayDeque<() -> Unit>()
    private var draining = false

    @Volatile
    private var conn: HttpURLConnection? = null

    @Volatile
    private var status = UrlRequest.Status.IDLE
    private var info: StandInResponseInfo? = null
    private var body: InputStream? = null
    private var location: String? = null
    private var bodySent = false
    private var chunk = ByteArray(0)

    override fun start() {
        stamps.mark("requestStart")
        post(::send)
    }

    override fun followRedirect() =
        post {
            conn?.disconnect()
            val code = info!!.httpStatusCode
            // Chromium's rule: 303 turns any method but HEAD into a GET without body, 301/302 only POST.
            if (code == 303 && method != "HEAD" || code in 301..302 && method == "POST") {
                method = "GET"
                upload = null
            }
            url = location!!
            urlChain += url
            send()
        }

    override fun read(buffer: ByteBuffer) =
        post {
            try {
                status = UrlRequest.Status.READING_RESPONSE
                if (chunk.size < buffer.remaining()) chunk = ByteArray(buffer.remaining())
                val n = body!!.read(chunk, 0, buffer.remaining())
                if (n < 0) {
                    if (end()) report(RequestFinishedInfo.SUCCEEDED, null) { callback.onSucceeded(this, info) }
                } else {
                    buffer.put(chunk, 0, n)
                    stamps.receivedBytes += n
                    call { callback.onReadCompleted(this, info, buffer) }
                }
            } catch (e: Exception) {
                fail(e)
            }
        }

    // Closing the connection at once makes a blocked connect or read on the executor return;
    // onCanceled then follows the task that was running.
    override fun cancel() {
        if (end()) post { report(RequestFinishedInfo.CANCELED, null) { callback.onCanceled(this, info) } }
    }

    override fun isDone(): Boolean = done.get()

    // Answered on the caller's thread: the executor may be held by this request's blocking I/O.
    override fun getStatus(listener: UrlRequest.StatusListener) = listener.onStatus(if (done.get()) UrlRequest.Status.INVALID else status)

    /** Resolves, connects, sends the head and body, and reports the response head or a redirect. */
    private fun send() {
        try {
            val target = URL(url)
            status = UrlRequest.Status.RESOLVING_HOST
            stamps.mark("dnsStart")
            InetAddress.getAllByName(target.host)
            stamps.mark("dnsEnd")
            val c = target.openConnection() as HttpURLConnection
            conn = c
            c.instanceFollowRedirects = false
            c.useCaches = false
            c.requestMethod = method
            // A factory per request stamps the TLS start and keeps the JDK from reusing a pooled socket.
            if (c is HttpsURLConnection) c.sslSocketFactory = TimingSocketFactory(SSLContext.getDefault().socketFactory)
            headers.forEach { (name, value) -> c.addRequestProperty(name, value) }
            val provider = upload
            val length = provider?.length ?: 0L
            if (provider != null) {
                c.doOutput = true
                if (length >= 0) c.setFixedLengthStreamingMode(length) else c.setChunkedStreamingMode(UPLOAD_CHUNK)
            }
            status = UrlRequest.Status.CONNECTING
            stamps.mark("connectStart")
            // For https this returns after the TLS handshake, which is where Cronet ends connect too.
            c.connect()
            stamps.mark("connectEnd")
            if (c is HttpsURLConnection) stamps.mark("sslEnd")
            status = UrlRequest.Status.SENDING_REQUEST
            stamps.mark("sendingStart")
            if (provider != null) c.outputStream.use { sendBody(provider, it, length) }
            stamps.mark("sendingEnd")
            status = UrlRequest.Status.WAITING_FOR_RESPONSE
            val code = c.responseCode
            stamps.mark("responseStart")
            val fields =
                generateSequence(1) { it + 1 }
                    .takeWhile { c.getHeaderFieldKey(it) != null }
                    .map { AbstractMap.SimpleImmutableEntry(c.getHeaderFieldKey(it), c.getHeaderField(it)) }
                    .toList()
            val protocol = c.getHeaderField(0).substringBefore(' ').lowercase()
            val response = StandInResponseInfo(urlChain.toList(), code, c.responseMessage.orEmpty(), protocol, fields) { stamps.receivedBytes }
            info = response
            val next = c.getHeaderField("Location")
            status = UrlRequest.Status.WAITING_FOR_DELEGATE
            if (code in 300..399 && next != null) {
                val to = URL(target, next).toString()
                location = to
                call { callback.onRedirectReceived(this, response, to) }
            } else {
                // An error status's body comes on the error stream; Cronet hands any status's body on.
                body = (if (code >= 400) c.errorStream else c.inputStream) ?: ByteArrayInputStream(ByteArray(0))
                call { callback.onResponseStarted(this, response) }
            }
        } catch (e: Exception) {
            fail(e)
        }
    }

    /** Writes the provider's body: [length] bytes, or chunks until it says the last one came. */
    private fun sendBody(
        provider: UploadDataProvider,
        out: OutputStream,
        length: Long,
    ) {
        // A redirect that keeps the body sends it again from its start.
        if (bodySent) awaitSink { provider.rewind(it) }
        bodySent = true
        val buffer = ByteBuffer.allocate(UPLOAD_CHUNK)
        var sent = 0L
        while (length < 0 || sent < length) {
            buffer.clear()
            if (length >= 0) buffer.limit(minOf(UPLOAD_CHUNK.toLong(), length - sent).toInt())
            val last = awaitSink { provider.read(it, buffer) }
            out.write(buffer.array(), 0, buffer.position())
            sent += buffer.position()
            stamps.sentBytes = sent
            if (last) break
        }
    }

    /** Runs [step] on the upload executor and waits for the provider's answer through its sink. */
    private fun awaitSink(step: (UploadDataSink) -> Unit): Boolean {
        val answer = CompletableFuture<Boolean>()
        val sink =
            object : UploadDataSink() {
                override fun onReadSucceeded(finalChunk: Boolean) {
                    answer.complete(finalChunk)
                }

                override fun onReadError(exception: Exception) {
                    answer.completeExceptionally(exception)
                }

                override fun onRewindSucceeded() {
                    answer.complete(false)
                }

                override fun onRewindError(exception: Exception) {
                    answer.completeExceptionally(exception)
                }
            }
        uploadExecutor!!.execute {
            try {
                step(sink)
            } catch (e: Exception) {
                answer.completeExceptionally(e)
            }
        }
        return try {
            answer.get()
        } catch (e: ExecutionException) {
            throw object : CallbackException("Exception received from UploadDataProvider", e.cause) {}
        }
    }

    /** Runs a callback method unless the request has ended; one that throws fails the request, as in Cronet. */
    private fun call(block: () -> Unit) {
        if (done.get()) return
        try {
            block()
        } catch (e: Exception) {
            fail(object : CallbackException("Exception received from UrlRequest.Callback", e) {})
        }
    }

    private fun fail(e: Exception) {
        if (!end()) return
        val error = e as? CronetException ?: StandInNetworkException.of(e, status == UrlRequest.Status.CONNECTING || status == UrlRequest.Status.SSL_HANDSHAKE)
        report(RequestFinishedInfo.FAILED, error) { callback.onFailed(this, info, error) }
    }

    /** Claims the request's one end: stamps it and closes the connection. False if it had ended. */
    private fun end(): Boolean {
        if (!done.compareAndSet(false, true)) return false
        stamps.mark("requestEnd")
        conn?.disconnect()
        return true
    }

    /** Runs the final callback [last], then tells every listener on its own executor. */
    private fun report(
        reason: Int,
        error: CronetException?,
        last: () -> Unit,
    ) {
        // Cronet logs and drops whatever the final callback throws.
        runCatching(last)
        val finished = StandInFinishedInfo(urlChain.first(), stamps, reason, info, error)
        listeners.forEach { l -> l.executor.execute { l.onRequestFinished(finished) } }
    }

    /** Queues [task] behind the request's earlier ones, so callbacks never overlap. */
    private fun post(task: () -> Unit) {
        synchronized(queue) {
            queue.addLast(task)
            if (draining) return
            draining = true
        }
        executor.execute {
            while (true) {
                val next = synchronized(queue) { queue.removeFirstOrNull().also { if (it == null) draining = false } } ?: break
                next()
            }
        }
    }

    /** The default TLS factory, stamping sslStart when the JDK layers TLS over its connected socket. */
    private inner class TimingSocketFactory(
        private val base: SSLSocketFactory,
    ) : SSLSocketFactory() {
        override fun createSocket(
            s: Socket,
            host: String,
            port: Int,
            autoClose: Boolean,
        ): Socket {
            stamps.mark("sslStart")
            status = UrlRequest.Status.SSL_HANDSHAKE
            return base.createSocket(s, host, port, autoClose)
        }

        override fun getDefaultCipherSuites(): Array<String> = base.defaultCipherSuites

        override fun getSupportedCipherSuites(): Array<String> = base.supportedCipherSuites

        override fun createSocket(host: String, port: Int): Socket = base.createSocket(host, port)

        override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket =
            base.createSocket(host, port, local, localPort)

        override fun createSocket(host: InetAddress, port: Int): Socket = base.createSocket(host, port)

        override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket =
            base.createSocket(host, port, local, localPort)
    }

    private companion object {
        // Body bytes asked of the upload provider per read.
        const val UPLOAD_CHUNK = 64 * 1024
    }
}
