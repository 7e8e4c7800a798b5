package com.belreno.android.services

import android.content.Context
import android.util.Log
import com.belreno.android.model.Targets
import com.belreno.android.probes.ConnTiming
import com.belreno.android.probes.DownloadByteLaw
import com.belreno.android.probes.HttpDownloadResult
import com.belreno.android.probes.HttpEngine
import com.belreno.android.probes.HttpHeadResult
import com.belreno.android.probes.HttpNetException
import com.belreno.android.probes.HttpStatusException
import com.belreno.android.probes.HttpUploadResult
import com.belreno.android.probes.SpeedArm
import com.belreno.android.probes.ThroughputCalc
import com.belreno.android.probes.UploadByteLaw
import java.io.IOException
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.NetworkException
import org.chromium.net.RequestFinishedInfo
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

/**
 * HTTP probe transport over Cronet (QUIC, HTTP/2, Brotli). One shared [engine] serves ordinary
 * calls; [engineFor] picks an isolated pool engine, the TCP arm engine or a QUIC arm engine when
 * a request asks for one.
 *
 * @param engine Base engine used when no pool or arm engine is picked.
 * @param isolatedPool Engines each carrying the QUIC hint hosts; isolated calls rotate through them.
 *   Empty ⇒ isolated calls fall back to [engine].
 */
class CronetHttpEngine(
    val engine: CronetEngine,
    private val isolatedPool: List<CronetEngine> = emptyList(),
    /** Lazily-built TCP arm engine (QUIC off), created on first use. */
    private val tcpArmEngine: Lazy<CronetEngine>? = null,
    /** Lazily-built pool of QUIC-hinted engines for the QUIC arm. */
    private val quicArmPool: Lazy<List<CronetEngine>>? = null,
) : HttpEngine {
    // Executor for all request callbacks, upload providers and finished-request listeners.
    private val executor =
        Executors.newCachedThreadPool { r ->
            Thread(r).apply {
                // Daemon threads keep idle callback threads from holding the process open. The
                // cached pool grows on demand.
                isDaemon = true
                name = "cronet-cb"
            }
        }

    // Round-robin cursor over the isolated pool so concurrent isolated requests spread across engines.
    private val rr = AtomicInteger(0)

    /** Rotating cursor over [quicArmPool] so QUIC arm requests spread across its engines. */
    private val quicRr = AtomicInteger(0)

    /**
     * Picks the engine for a request plus a slot label for logging: the TCP / QUIC arm engines for
     * those arms, a round-robin pool engine when [isolated] and the pool isn't empty, otherwise the
     * shared [engine]. Any other non-null [arm] has no engine and fails.
     */
    private fun engineFor(isolated: Boolean, arm: SpeedArm? = null): Pair<CronetEngine, String> {
        val tcp = tcpArmEngine
        val quic = quicArmPool
        return when {
            // Reading value builds the TCP engine on first use.
            arm == SpeedArm.TCP && tcp != null ->
                tcp.value to "tcp"
            arm == SpeedArm.QUIC && quic != null -> {
                // The first QUIC arm request builds the whole pool at once.
                val pool = quic.value
                // floorMod keeps the index non-negative after the counter wraps past
                // Int.MAX_VALUE. For example, floorMod(Int.MIN_VALUE, 4) is 0. The pool must
                // be non-empty, because floorMod by zero throws ArithmeticException.
                val i = Math.floorMod(quicRr.getAndIncrement(), pool.size)
                pool[i] to "quic$i"
            }
            // Arm branches come before the isolated check, so a non-null arm never falls back
            // to the pool or shared engine. An arm whose Lazy was not supplied fails here.
            arm != null -> throw IOException("no engine for arm ${arm.token}")
            isolated && isolatedPool.isNotEmpty() -> {
                // The isNotEmpty guard above keeps floorMod from dividing by zero.
                val i = Math.floorMod(rr.getAndIncrement(), isolatedPool.size)
                isolatedPool[i] to "pool$i"
            }
            else -> engine to "shared"
        }
    }

    /**
     * Finished-request listener that logs the connection (host, protocol, socket reuse, finish
     * reason, connect/ssl start) to logcat, then invokes [then] with the same [RequestFinishedInfo].
     */
    private fun connectionLog(
        op: String,
        slot: String,
        then: (RequestFinishedInfo) -> Unit = {},
    ): RequestFinishedInfo.Listener =
        object : RequestFinishedInfo.Listener(executor) {
            override fun onRequestFinished(info: RequestFinishedInfo) {
                // The logging is wrapped so a failure here, such as URI() rejecting the URL,
                // cannot skip then(info); upload only resumes its continuation from then.
                runCatching {
                    val m = info.metrics
                    Log.d(
                        TAG,
                        "conn op=$op slot=$slot host=${URI(info.url).host} proto=${info.responseInfo?.negotiatedProtocol.orEmpty()} " +
                            "reused=${m.socketReused} reason=${info.finishedReason} " +
                            "connect=${m.connectStart?.time} ssl=${m.sslStart?.time}",
                    )
                }
                then(info)
            }
        }

    /** Shuts down every engine; the arm engines only if they were ever built. */
    fun close() {
        engine.shutdown()
        isolatedPool.forEach { it.shutdown() }
        // The isInitialized() checks keep close() from building an arm engine just to shut it
        // down.
        if (tcpArmEngine?.isInitialized() == true) tcpArmEngine.value.shutdown()
        if (quicArmPool?.isInitialized() == true) quicArmPool.value.forEach { it.shutdown() }
    }

    /** [method] request timed to response headers — follows redirects, error statuses still return data. */
    override suspend fun head(
        url: String,
        method: String,
        timeoutMillis: Int,
        isolated: Boolean,
    ): HttpHeadResult =
        withTimeoutIo(timeoutMillis, "head") {
            val (eng, slot) = engineFor(isolated)
            suspendCancellableCoroutine { cont ->
                val start = System.nanoTime()
                val req =
                    eng.newUrlRequestBuilder(
                        url,
                        object : UrlRequest.Callback() {
                            override fun onRedirectReceived(
                                request: UrlRequest,
                                info: UrlResponseInfo?,
                                newLocationUrl: String,
                            ) = request.followRedirect()

                            override fun onResponseStarted(
                                request: UrlRequest,
                                info: UrlResponseInfo,
                            ) {
                                // The nanosecond difference is converted to milliseconds. For
                                // example, 12_500_000 ns gives 12.5.
                                val ttb = (System.nanoTime() - start) / 1e6
                                // A multi-valued header is flattened into one string. For example,
                                // ["a", "b"] becomes "a, b".
                                val headers = info.allHeaders.mapValues { (_, v) -> v.joinToString(", ") }
                                // These isActive guards matter because resuming an
                                // already-completed continuation throws IllegalStateException. The
                                // coroutine may already have timed out or been resumed by another
                                // callback.
                                if (cont.isActive) {
                                    cont.resume(HttpHeadResult(ttb, info.httpStatusCode, info.negotiatedProtocol.orEmpty(), headers))
                                }
                                // Cancelling right after the headers means the body is never read.
                                // onCanceled does nothing because the continuation has already
                                // resumed.
                                request.cancel()
                            }

                            override fun onReadCompleted(
                                request: UrlRequest,
                                info: UrlResponseInfo?,
                                byteBuffer: ByteBuffer?,
                            ) = Unit

                            override fun onSucceeded(
                                request: UrlRequest,
                                info: UrlResponseInfo?,
                            ) = Unit

                            override fun onFailed(
                                request: UrlRequest,
                                info: UrlResponseInfo?,
                                error: CronetException,
                            ) {
                                if (cont.isActive) cont.resumeWithException(IOException("cronet head failed", error))
                            }

                            override fun onCanceled(
                                request: UrlRequest,
                                info: UrlResponseInfo?,
                            ) = Unit
                        },
                        executor,
                    ).setHttpMethod(method)
                        .setRequestFinishedListener(connectionLog("head", slot))
                        .build()
                // This is registered before start() so that a timeout or outer cancellation also
                // cancels the in-flight Cronet request.
                cont.invokeOnCancellation { req.cancel() }
                req.start()
            }
        }

    /** GET until [law] (or, without one, the throughput stop rules) says stop; cancels the request then. */
    override suspend fun download(
        url: String,
        maxBytes: Long,
        timeoutMillis: Int,
        isolated: Boolean,
        minTimeS: Double,
        maxTimeS: Double?,
        requestHeaders: Map<String, String>,
        arm: SpeedArm?,
        onSample: (elapsedMs: Double, totalBytes: Long) -> Unit,
        law: DownloadByteLaw?,
    ): HttpDownloadResult = downloadImpl(url, maxBytes, timeoutMillis, isolated, minTimeS, maxTimeS, requestHeaders, arm, onSample, law)

    /**
     * This always uses the shared engine with no arm and no law. Stopping relies on ThroughputCalc
     * with minTimeS 0.0 and no time cap, so maxBytes or the end of the body ends the read.
     */
    override suspend fun downloadWithTiming(
        url: String,
        maxBytes: Long,
        timeoutMillis: Int,
        requestHeaders: Map<String, String>,
        onTiming: (ConnTiming?) -> Unit,
    ): HttpDownloadResult =
        downloadImpl(
            url, maxBytes, timeoutMillis, isolated = false, minTimeS = 0.0, maxTimeS = null, requestHeaders,
            arm = null, onSample = { _, _ -> }, law = null, onTiming = onTiming,
        )

    private suspend fun downloadImpl(
        url: String,
        maxBytes: Long,
        timeoutMillis: Int,
        isolated: Boolean,
        minTimeS: Double,
        maxTimeS: Double?,
        requestHeaders: Map<String, String>,
        arm: SpeedArm?,
        onSample: (elapsedMs: Double, totalBytes: Long) -> Unit,
        law: DownloadByteLaw?,
        onTiming: ((ConnTiming?) -> Unit)? = null,
    ): HttpDownloadResult =
        withTimeoutIo(timeoutMillis, "download") {
            val (eng, slot) = engineFor(isolated, arm)
            suspendCancellableCoroutine { cont ->
                val t0 = System.nanoTime()
                var bytes = 0L
                var ttfb = -1.0
                var proto = ""
                var ctype = ""
                var headers: Map<String, String> = emptyMap()
                // The body is drained into a direct buffer and discarded; only byte counts and timing are kept.
                val buf = ByteBuffer.allocateDirect(64 * 1024)

                fun nowMs() = (System.nanoTime() - t0) / 1e6

                fun result() =
                    HttpDownloadResult(
                        bytes,
                        if (ttfb < 0) nowMs() else ttfb,
                        nowMs(),
                        proto,
                        ctype,
                        headers,
                    )

                val cb =
                    object : UrlRequest.Callback() {
                        override fun onRedirectReceived(
                            request: UrlRequest,
                            info: UrlResponseInfo?,
                            newLocationUrl: String,
                        ) = request.followRedirect()

                        override fun onResponseStarted(
                            request: UrlRequest,
                            info: UrlResponseInfo,
                        ) {
                            // Any non-2xx status fails before a single body byte is read or
                            // counted.
                            if (info.httpStatusCode !in 200..299) {
                                if (cont.isActive) {
                                    // Typed so callers can read the status and whether a cf-ray header came back.
                                    cont.resumeWithException(
                                        HttpStatusException(
                                            info.httpStatusCode,
                                            headerOf(info, "cf-ray") != null,
                                            "cronet download http ${info.httpStatusCode}",
                                        ),
                                    )
                                }
                                request.cancel()
                                return
                            }
                            ttfb = nowMs()
                            proto = info.negotiatedProtocol.orEmpty()
                            ctype = headerOf(info, "Content-Type").orEmpty()
                            headers = info.allHeaders.mapValues { (_, v) -> v.joinToString(", ") }
                            // Cronet delivers no body until read() is called. Every later
                            // onReadCompleted must either read again or cancel, or the request
                            // stalls.
                            request.read(buf)
                        }

                        override fun onReadCompleted(
                            request: UrlRequest,
                            info: UrlResponseInfo?,
                            byteBuffer: ByteBuffer,
                        ) {
                            // After a read, position equals the bytes written. flip makes
                            // remaining() that count, so a 16384-byte chunk gives n = 16384.
                            // clear() then restores the full 64 KiB for the next read.
                            byteBuffer.flip()
                            val n = byteBuffer.remaining().toLong()
                            bytes += n
                            // onSample always receives the cumulative byte count, not the size of
                            // this chunk.
                            onSample(nowMs(), bytes)
                            byteBuffer.clear()
                            val stop =
                                if (law != null) {
                                    // The law receives raw System.nanoTime(), while ThroughputCalc
                                    // gets seconds since t0. For example, nowMs() = 2500.0 becomes
                                    // 2.5.
                                    law.add(n, System.nanoTime())
                                } else {
                                    ThroughputCalc.downloadStopReason(nowMs() / 1000.0, bytes, minTimeS, maxTimeS, maxBytes)
                                }
                            // The continuation is resumed before cancel(), so the cancellation
                            // that follows lands in onCanceled, which ignores it.
                            if (stop != null) {
                                if (cont.isActive) cont.resume(result())
                                request.cancel()
                            } else {
                                request.read(byteBuffer)
                            }
                        }

                        override fun onSucceeded(
                            request: UrlRequest,
                            info: UrlResponseInfo?,
                        ) {
                            // This path is taken when the body ends before any stop rule fires.
                            if (cont.isActive) cont.resume(result())
                        }

                        override fun onFailed(
                            request: UrlRequest,
                            info: UrlResponseInfo?,
                            error: CronetException,
                        ) {
                            // failure() keeps Cronet's error codes for NetworkException.
                            if (cont.isActive) cont.resumeWithException(failure("cronet download failed", error))
                        }

                        override fun onCanceled(
                            request: UrlRequest,
                            info: UrlResponseInfo?,
                        ) = Unit
                    }
                // Caller-supplied request headers go onto the builder before build().
                val builder = eng.newUrlRequestBuilder(url, cb, executor)
                // Headers must be added before build(); the built request does not take new ones.
                requestHeaders.forEach { (name, value) -> builder.addHeader(name, value) }
                val req = builder
                    .setRequestFinishedListener(
                        connectionLog("download", slot) { info -> onTiming?.invoke(timingOf(info)) },
                    )
                    .build()
                // This is registered before start() so that cancelling the coroutine also cancels
                // the request.
                cont.invokeOnCancellation { req.cancel() }
                req.start()
            }
        }

    /**
     * POST [bytes] of body. A fixed provider by default; a cycling provider once any of
     * [minTimeS], [maxBytes], [maxTimeS] or [law] is set.
     */
    override suspend fun upload(
        url: String,
        bytes: Long,
        timeoutMillis: Int,
        isolated: Boolean,
        minTimeS: Double,
        maxBytes: Long?,
        maxTimeS: Double?,
        requestHeaders: Map<String, String>,
        arm: SpeedArm?,
        onSample: (elapsedMs: Double, bytes: Long) -> Unit,
        law: UploadByteLaw?,
    ): HttpUploadResult =
        withTimeoutIo(timeoutMillis, "upload") {
            val (eng, slot) = engineFor(isolated, arm)
            suspendCancellableCoroutine { cont ->
                val t0 = System.nanoTime()
                var serverMs: Double? = null
                var respHeaders: Map<String, String> = emptyMap()
                val drain = ByteBuffer.allocateDirect(8 * 1024)
                // Set by onSucceeded; the request-finished listener resumes with it plus the
                // sending/response start marks from the request metrics.
                val succeeded = AtomicReference<HttpUploadResult?>(null)
                val provider =
                    if (minTimeS <= 0.0 && maxBytes == null && maxTimeS == null && law == null) {
                        FixedUploadProvider(bytes, t0, onSample)
                    } else {
                        CyclingUploadProvider(bytes, minTimeS, maxBytes, maxTimeS, t0, onSample, law)
                    }
                val builder =
                    eng.newUrlRequestBuilder(
                        url,
                        object : UrlRequest.Callback() {
                            override fun onRedirectReceived(
                                request: UrlRequest,
                                info: UrlResponseInfo?,
                                newLocationUrl: String,
                            ) = request.followRedirect()

                            override fun onResponseStarted(
                                request: UrlRequest,
                                info: UrlResponseInfo,
                            ) {
                                // Unlike download, a bad status here surfaces as a plain
                                // IOException that carries no status code field.
                                if (info.httpStatusCode !in 200..299) {
                                    if (cont.isActive) {
                                        cont.resumeWithException(IOException("cronet upload http ${info.httpStatusCode}"))
                                    }
                                    request.cancel()
                                    return
                                }
                                // A missing or non-numeric header leaves serverMs null.
                                serverMs = headerOf(info, "x-upload-duration-ms")?.toDoubleOrNull()
                                respHeaders = info.allHeaders.mapValues { (_, v) -> v.joinToString(", ") }
                                // The response body is drained and discarded; reading continues
                                // until the body ends so that onSucceeded can fire.
                                request.read(drain)
                            }

                            override fun onReadCompleted(
                                request: UrlRequest,
                                info: UrlResponseInfo?,
                                byteBuffer: ByteBuffer,
                            ) {
                                // There is no flip() here, because the drained bytes are never
                                // inspected.
                                byteBuffer.clear()
                                request.read(byteBuffer)
                            }

                            override fun onSucceeded(
                                request: UrlRequest,
                                info: UrlResponseInfo?,
                            ) {
                                // Held until the finished-request listener, whose metrics carry
                                // sendingStart/responseStart.
                                succeeded.set(
                                    HttpUploadResult(
                                        provider.sentBytes(),
                                        (System.nanoTime() - t0) / 1e6,
                                        serverMs,
                                        info?.negotiatedProtocol.orEmpty(),
                                        headers = respHeaders,
                                    ),
                                )
                            }

                            override fun onFailed(
                                request: UrlRequest,
                                info: UrlResponseInfo?,
                                error: CronetException,
                            ) {
                                if (cont.isActive) cont.resumeWithException(IOException("cronet upload failed", error))
                            }

                            override fun onCanceled(
                                request: UrlRequest,
                                info: UrlResponseInfo?,
                            ) = Unit
                        },
                        executor,
                    ).setHttpMethod("POST")
                        .addHeader("Content-Type", "application/octet-stream")
                        .setUploadDataProvider(provider, executor)
                        .setRequestFinishedListener(
                            connectionLog("upload", slot) { info ->
                                // Resume with the stored result plus the socket-phase marks; nothing
                                // happens here when onSucceeded never ran.
                                val r = succeeded.get() ?: return@connectionLog
                                // The result is resumed here rather than in onSucceeded because
                                // only RequestFinishedInfo.metrics carries sendingStart and
                                // responseStart.
                                if (cont.isActive) {
                                    cont.resume(
                                        r.copy(
                                            sendingStartEpochMs = info.metrics.sendingStart?.time,
                                            responseStartEpochMs = info.metrics.responseStart?.time,
                                        ),
                                    )
                                }
                            },
                        )
                // Caller-supplied request headers, added after the method and content type.
                requestHeaders.forEach { (name, value) -> builder.addHeader(name, value) }
                val req = builder.build()
                // This is registered before start() so that cancelling the coroutine also cancels
                // the request.
                cont.invokeOnCancellation { req.cancel() }
                req.start()
            }
        }

    /** Bound a suspend block by [timeoutMillis]; on timeout fold [TimeoutCancellationException] into [IOException]. */
    private suspend fun <T> withTimeoutIo(
        timeoutMillis: Int,
        what: String,
        block: suspend () -> T,
    ): T =
        try {
            // On timeout the inner suspendCancellableCoroutine is cancelled, which runs its
            // invokeOnCancellation handler and cancels the Cronet request.
            withTimeout(timeoutMillis.toLong()) { block() }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so rethrowing it would look
            // like ordinary coroutine cancellation to callers; wrapping it makes a timeout an I/O
            // failure instead.
            throw IOException("cronet $what timeout", e)
        }

    /**
     * The header name is matched case-insensitively, and only the first value is returned when a
     * header repeats.
     */
    private fun headerOf(
        info: UrlResponseInfo,
        name: String,
    ): String? = info.allHeaders.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

    /** [NetworkException]s become [HttpNetException] carrying Cronet's error codes; others a plain [IOException]. */
    private fun failure(
        message: String,
        e: CronetException,
    ): IOException =
        if (e is NetworkException) {
            // The error codes are carried over so callers can distinguish network failures without
            // parsing the message.
            HttpNetException(
                errorCode = e.errorCode,
                internalCode = e.cronetInternalErrorCode,
                message = message,
                cause = e,
            )
        } else {
            IOException(message, e)
        }

    /** Socket reuse and DNS/connect/SSL timestamps (epoch ms) of a finished request, or null if reading them fails. */
    private fun timingOf(info: RequestFinishedInfo): ConnTiming? =
        runCatching {
            val m = info.metrics
            ConnTiming(
                m.socketReused,
                m.dnsStart?.time,
                m.dnsEnd?.time,
                m.connectStart?.time,
                m.connectEnd?.time,
                m.sslStart?.time,
                m.sslEnd?.time,
            )
        }.getOrNull()

    companion object {
        private const val TAG = "CronetHttpEngine"

        fun create(
            context: Context,
            isolatedPoolSize: Int = 4,
        ): CronetHttpEngine {
            // The application context is used so that the long-lived engines do not retain an
            // Activity.
            val app = context.applicationContext
            val engine = newEngine(app)
            // Isolated pool: each engine carries the QUIC hint hosts so its first request races QUIC.
            val pool =
                List(isolatedPoolSize) {
                    // Each pool engine gets its own copy of the hints, so every isolated engine
                    // races QUIC on its first request to a hinted host.
                    newEngine(app, Targets.QUIC_HINT_HOSTS)
                }
            // Arm engines are only built when first used.
            val tcpArm = lazy { newTcpArmEngine(app) }
            val quicArmPool =
                lazy {
                    // All four engines are created together when the lazy is first read, which is
                    // on the first QUIC arm request.
                    List(4) { newQuicArmEngine(app) }
                }
            return CronetHttpEngine(
                engine = engine,
                isolatedPool = pool,
                tcpArmEngine = tcpArm,
                quicArmPool = quicArmPool,
            )
        }

        /** Build a Cronet engine — [quicHints] prime `h3` attempts to those origins on first contact. */
        private fun newEngine(
            context: Context,
            quicHints: List<String> = emptyList(),
        ): CronetEngine {
            val builder =
                CronetEngine
                    .Builder(context)
                    .enableQuic(true)
                    // HTTP/2 over TCP as the fallback when QUIC isn't available.
                    .enableHttp2(true)
                    .enableBrotli(true)
            // Both the origin port and the alternate QUIC port are 443.
            quicHints.forEach { host -> builder.addQuicHint(host, 443, 443) }
            return builder.build()
        }

        /** TCP arm engine: QUIC, HTTP/2 and Brotli all off. */
        private fun newTcpArmEngine(context: Context): CronetEngine =
            CronetEngine.Builder(context).enableQuic(false).enableHttp2(false).enableBrotli(false).build()

        /** QUIC arm engine: QUIC hinted for the server host, HTTP/2 on, Brotli off. */
        private fun newQuicArmEngine(context: Context): CronetEngine =
            CronetEngine.Builder(context)
                .enableQuic(true)
                .addQuicHint(Targets.SPEED_QUIC_HOST, 443, 443)
                .enableHttp2(true)
                .enableBrotli(false)
                .build()
    }
}
