/*
 * Measures network throughput with a download phase followed by an optional upload phase. Each
 * phase is split across `streams` coroutines on the IO dispatcher and timed against the probe's
 * monotonic clock. measureAdaptive takes a SizeState, or seeds one, runs execDownload, passes the
 * download rows to a callback, and then runs execUpload only if an upload URL exists and the
 * caller's gate agrees. Each phase returns a DirResult holding its next per-stream byte size,
 * rates and fault flags; these are merged into an AdaptiveResult, and callers feed `next` back in
 * to size the following test. Per-stream sample lists are shared slots filled by the stream
 * helpers, then trimmed with monotonicTail before they become sample rows.
 */
package com.belreno.android.probes

import com.belreno.android.model.CsvRow
import com.belreno.android.model.TimestampFormat
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Multi-stream HTTP throughput probe: an adaptive download across `streams` parallel requests,
 * followed by an optional upload, both timed by wall clock. Emits one throughput row per direction
 * carrying the adaptive size chosen for the next test, plus optional per-stream sample rows.
 */
class ThroughputProbe(
    private val target: String = "speed.cloudflare.com",
    /** Download URL template; `{size}` substituted with the per-stream byte count. */
    private val downUrlTemplate: String = "https://speed.cloudflare.com/__down?bytes={size}",
    private val upUrl: String? = "https://speed.cloudflare.com/__up",
    /** CDN backend id; stamps the `cdn_backend` field. */
    private val backend: String = "cloudflare",
    private val streams: Int = 4,
    private val isFlight: Boolean = false,
    /** Sample tag; null = emit no `speed_sample`/`ul_streams` rows. */
    private val sampleCdn: String? = null,
    /** Arm stamp; null = no `arm` column. */
    internal val arm: SpeedArm? = null,
    /** Extra headers on every download request. */
    internal val requestHeaders: Map<String, String> = emptyMap(),
    /** Fallback marker; stamps the `fallback` column on download rows. */
    private val fallback: String? = null,
) : OneShotProbe {
    /**
     * Kind tag exposed through the OneShotProbe contract.
     */
    override val type: String = "throughput"

    /** Adaptive sizing carried across draws. */
    data class SizeState(val downPerStreamBytes: Long, val upPerStreamBytes: Long, val rttMs: Double, val upMbps: Double = 0.0)

    /**
     * Upload seeding uses the Cloudflare sizing for every backend except "worker"; for example,
     * backend "akamai" still passes cfUpload = true.
     */
    fun initialState(rttMs: Double?): SizeState = initialState(rttMs, backend != "worker")

    /**
     * One-shot entry: always starts from the seeded state at 0 ms RTT with test id 1 and upload
     * allowed, and drops the adapted sizes.
     */
    override suspend fun measure(ctx: ProbeContext): List<CsvRow> = measureAdaptive(ctx, null).rows

    /** Runs the download, then the upload when an upload URL is set and [allowUpload] agrees.
     *  [onDownloadDone] fires as soon as the download rows exist, before the upload starts. */
    suspend fun measureAdaptive(
        ctx: ProbeContext,
        state: SizeState?,
        testId: Int = 1,
        allowUpload: () -> Boolean = { true },
        onDownloadDone: (List<CsvRow>) -> Unit = {},
    ): AdaptiveResult {
        // With no carried state, both directions are seeded as if RTT were 0 ms.
        val s = state ?: initialState(null)
        val down = execDownload(ctx, s, testId)
        // The callback runs directly on this coroutine, so the upload does not begin until the
        // callback returns.
        onDownloadDone(down.rows)
        // A local copy, so the null check below narrows it to String for execUpload.
        val upUrl = upUrl
        // When the upload is skipped, the upload size and upMbps pass through unchanged via copy;
        // only the download size advances.
        if (upUrl == null || !allowUpload()) {
            return AdaptiveResult(
                rows = down.rows,
                next = s.copy(downPerStreamBytes = down.next),
                backendFault = down.backendFault,
            )
        }
        // The upload adapter receives both the previous upload rate and this test's download rate.
        val up = execUpload(ctx, s, upUrl, s.upMbps, testId, down.downMbps)
        // The RTT in the next state is carried over from the input, not re-measured; a fault in
        // either direction marks the whole result.
        return AdaptiveResult(
            rows = down.rows + up.rows,
            next = SizeState(down.next, up.next, s.rttMs, up.upMbps),
            backendFault = down.backendFault || up.backendFault,
            trustedUpMbps = up.trustedUpMbps,
            uploadUntrusted = up.untrusted,
        )
    }

    /** When some streams failed, the wall is bounded by the slowest surviving stream. */
    private fun survivorWallMs(
        awaitAllWallMs: Double,
        streams: Int,
        survivorWallsMs: List<Double>,
    ): Double {
        // Fewer survivor walls than streams means some streams failed. For example, with 4
        // streams, an awaitAll wall of 9000 ms and survivors at 3000 and 5000 ms, the result is
        // 5000 ms.
        if (survivorWallsMs.size < streams) {
            // Survivors that all report 0 ms, or no survivors at all, give null here, so the
            // awaitAll wall is kept.
            val slowest = survivorWallsMs.maxOrNull()?.takeIf { it > 0.0 }
            if (slowest != null) {
                // minOf keeps the result no larger than the overall elapsed time.
                return minOf(slowest, awaitAllWallMs)
            }
        }
        return awaitAllWallMs
    }

    /** Walks up to 8 levels of the cause chain for a socket or message-reported timeout. */
    internal fun isTimeout(e: IOException): Boolean {
        var cur: Throwable? = e
        var depth = 0
        // The depth cap bounds the walk, so a cyclic cause chain cannot loop forever; a timeout
        // more than 8 levels deep counts as no timeout.
        while (cur != null && depth < 8) {
            if (cur is SocketTimeoutException || ThroughputCalc.isTimeoutError(cur.message)) return true
            cur = cur.cause
            depth++
        }
        return false
    }

    /**
     * Runs one download across all streams. It returns one throughput row plus optional sample
     * rows and the next per-stream size, or a single error row when no stream read anything.
     */
    private suspend fun execDownload(
        ctx: ProbeContext,
        size: SizeState,
        testId: Int,
    ): DirResult {
        val ts = TimestampFormat.format(ctx.clock.nowUtc())
        // The test id reaches the rows only when sampling is enabled.
        val sampleTestId = if (sampleCdn != null) testId else null
        // Per-stream (offset, bytes) slots; a stream writes only its own index.
        val streamSamples = MutableList(streams) { mutableListOf<Pair<Double, Long>>() }
        // The RTT-derived stream timeout in seconds becomes whole milliseconds, truncated.
        val timeoutMs = timeoutMs(ThroughputCalc.streamTimeoutS(size.rttMs, ThroughputCalc.targetDurationS(size.rttMs)))
        val cloudflareBudget = backend == "cloudflare"
        val metered = ctx.metered()
        // Non-Cloudflare backends request a fixed 100 MB and stop at a 50 MB byte law;
        // Cloudflare stays byte-budgeted per stream, capped to 100 MB in total under a meter.
        val reqBytes = if (cloudflareBudget) size.downPerStreamBytes else ThroughputCalc.OVERSIZE_REQUEST_BYTES
        // Per-stream stop limit. On metered Cloudflare with 4 streams it is the smaller of the
        // carried per-stream size and a quarter of the metered per-test budget.
        val lawMaxBytes =
            if (!cloudflareBudget) {
                50_000_000L
            } else if (metered) {
                // coerceAtLeast(1) keeps the division defined when streams is 0.
                minOf(size.downPerStreamBytes, ThroughputCalc.DOWNLOAD_MAX_BYTES_PER_TEST_METERED / streams.coerceAtLeast(1))
            } else {
                size.downPerStreamBytes
            }

        // Cloudflare has no minimum run time and no time ceiling; other backends take both from
        // the RTT.
        val minTimeS = if (cloudflareBudget) 0.0 else ThroughputCalc.minTimeS(size.rttMs)
        val nonCfMaxTimeS = if (cloudflareBudget) null else ThroughputCalc.targetDurationS(size.rttMs)
        // A single law instance is handed to every stream, so its first stop reason reflects
        // whichever stream tripped it first.
        val capLaw =
            if (cloudflareBudget) {
                null
            } else {
                DownloadByteLaw(
                    minTimeS,
                    nonCfMaxTimeS,
                    ThroughputCalc.downloadMaxBytesPerTest(metered),
                )
            }
        // Akamai gets its diagnostic Pragma hint overlaid on the configured headers.
        val headers =
            requestHeaders +
                if (backend == "akamai") {
                    mapOf("Pragma" to AKAMAI_DEBUG_PRAGMA)
                } else {
                    emptyMap()
                }

        // The start is taken before launching, so the elapsed time includes coroutine start-up.
        val downStart = ctx.clock.monotonicNanos()
        // coroutineScope returns only once every stream finishes; if a stream helper throws
        // instead of returning an outcome, the siblings are cancelled and the exception
        // propagates.
        val outcomes =
            coroutineScope {
                (0 until streams).map { i ->
                    async(Dispatchers.IO) {
                        downloadStreamOutcome(
                            ctx, this@ThroughputProbe, reqBytes, lawMaxBytes, timeoutMs, minTimeS, nonCfMaxTimeS,
                            headers, capLaw, streamSamples, i,
                        )
                    }
                }.awaitAll()
            }
        // Streams that read nothing count as failed.
        val parts = outcomes.map { it.value?.takeIf { r -> r.totalBytes > 0L } }
        val good = parts.filterNotNull()
        if (good.isEmpty()) {
            // Any single timed-out stream flags the whole failed download as a timeout.
            val anyTimedOut = outcomes.any { it.timedOut }
            // The next size is adapted from a 0 Mbps rate with that timeout flag.
            val next = ThroughputCalc.adapt(0.0, anyTimedOut, size.downPerStreamBytes, size.rttMs)
            // First HTTP status token among the stream errors.
            val statusToken = outcomes.firstNotNullOfOrNull { o -> o.err?.let { ThroughputCalc.httpStatusToken(it) } }
            // Precedence is "timeout" first, then the first HTTP status token, then the generic
            // text.
            val errKind = if (anyTimedOut) "timeout" else statusToken ?: "all download streams failed"
            return DirResult(
                rows =
                    listOf(
                        RowBuilders.throughputDownError(
                            ts,
                            target,
                            errKind,
                            sampleTestId,
                            arm,
                            if (cloudflareBudget) null else ThroughputCalc.downloadMaxBytesPerTest(metered) / 1_000_000L,
                            metered,
                        ),
                    ),
                next = next,
                // A failure with no timeout at all is blamed on the backend.
                backendFault = !anyTimedOut,
            )
        }
        // The monotonic nanosecond difference divided by 1e6 gives milliseconds.
        val elapsedMs = (ctx.clock.monotonicNanos() - downStart) / 1e6
        // The wall is shortened only when some streams failed, using the survivors' own walls.
        val totalWall = survivorWallMs(elapsedMs, streams, good.map { it.wallMs })
        val totalBytes = good.sumOf { it.totalBytes }
        // The raw rate counts only surviving streams' bytes over the chosen wall.
        val rawMbps = ThroughputCalc.rawMbps(totalBytes, totalWall)
        val steadyMbps = ThroughputCalc.steadyMbps(streamSamples, totalWall, rawMbps)
        // Indices into parts keep stream positions aligned with streamSamples, which the filtered
        // `good` list loses.
        val goodIndices = parts.indices.filter { parts[it] != null }
        val sustainedWindows = goodIndices.map { monotonicTail(streamSamples[it]) }
        // Falls back to the raw rate when the sustained estimate is zero or negative.
        val downMbpsSustained = SustainedRate.sustainedDisplayMbps(SustainedRate.mergeStreamSamples(sustainedWindows)).takeIf { it > 0.0 } ?: rawMbps
        // A run with survivors adapts from the raw rate with no timeout flag, even if some streams
        // timed out.
        val nextBytes = ThroughputCalc.adapt(rawMbps, false, size.downPerStreamBytes, size.rttMs)
        // capLaw is non-null here because it is built exactly when cloudflareBudget is false; a
        // law that never fired reports "complete".
        val stopReason = if (!cloudflareBudget && totalBytes > 0L) capLaw!!.firstReason ?: "complete" else null
        // The cap is reported in whole MB, using integer division by 1,000,000.
        val maxMb = if (cloudflareBudget) null else ThroughputCalc.downloadMaxBytesPerTest(metered) / 1_000_000L

        // Per-stream samples, thinned to the shared cadence.
        val sampleRows =
            if (sampleCdn != null) {
                // Only surviving streams emit samples, each taken after its last counter reset and
                // thinned.
                buildList {
                    parts.forEachIndexed { i, r ->
                        if (r != null) {
                            for ((off, bytes) in SpeedSampleCadence.thin(monotonicTail(streamSamples[i]))) {
                                add(RowBuilders.speedSample(ts, target, testId, "down", off, bytes, i, sampleCdn))
                            }
                        }
                    }
                }
            } else {
                emptyList()
            }
        // Diagnostic headers come from the first surviving stream only; the Akamai fields need
        // backend "akamai", and the server protocols need an arm.
        val row =
            RowBuilders.throughputDown(
                ts,
                target,
                downMbps = rawMbps,
                elapsedMs = totalWall,
                totalBytes = totalBytes,
                rawMbps = rawMbps,
                steadyMbps = steadyMbps,
                nextPerStream = nextBytes,
                method = backend,
                streams = this@ThroughputProbe.streams,
                floored = !cloudflareBudget,
                stopReason = stopReason,
                akamaiXCache = good.firstOrNull()?.takeIf { backend == "akamai" }?.header("x-cache"),
                akamaiXSerial = good.firstOrNull()?.takeIf { backend == "akamai" }?.header("x-serial"),
                httpProtocols = good.map { it.negotiatedProtocol },
                fallback = fallback,
                srvProtocols = if (arm != null) good.mapNotNull { it.header(SRV_PROTO_HEADER) } else emptyList(),
                arm = arm,
                testId = sampleTestId,
                cfTcpRtt = good.firstOrNull()?.header("x-client-tcp-rtt-ms"),
                cfQuicRtt = good.firstOrNull()?.header("x-client-quic-rtt-ms"),
                cfRay = good.firstOrNull()?.header("cf-ray"),
                cfColo = good.firstOrNull()?.header("cf-meta-colo"),
                dlCapMb = maxMb,
                meteredFlag = metered,
                unusableStreams = streams - good.size,
                sustainedDispMbps = downMbpsSustained,
            )
        // The reported download rate passed on to the upload adapter is the raw rate, not the
        // sustained one.
        return DirResult(rows = listOf(row) + sampleRows, next = nextBytes, downMbps = rawMbps)
    }

    /** Outcome of one upload stream; `skipped` streams never started. */
    data class UpStreamOutcome(
        val result: HttpUploadResult?,
        val err: String?,
        val timedOut: Boolean,
        val skipped: Boolean = false,
    )

    /**
     * Runs one upload across all streams. It returns diagnostic, throughput and sample rows
     * together with the next per-stream upload size, the rate to carry forward and whether the
     * measurement window was trusted.
     */
    private suspend fun execUpload(
        ctx: ProbeContext,
        size: SizeState,
        upUrl: String,
        prevUpMbps: Double,
        testId: Int,
        /** The test's own download rate, passed to the upload adapter. */
        downMbps: Double = 0.0,
    ): DirResult {
        val ts = TimestampFormat.format(ctx.clock.nowUtc())
        val sampleTestId = if (sampleCdn != null) testId else null
        val isWorker = backend == "worker"
        val metered = ctx.metered()
        val minTimeS = ThroughputCalc.effectiveUploadMinTime(size.rttMs, isWorker)
        val maxTimeS = ThroughputCalc.effectiveUploadMaxTime(size.rttMs, isWorker)
        /**
         * The per-stream byte ceiling derived from RTT and backend is the starting point for the
         * cap below.
         */
        val uploadBytesPerStreamAtWatchdog = ThroughputCalc.uploadMaxBytesPerStream(size.rttMs, isWorker)
        val geo = ThroughputCalc.isGeo(size.rttMs)
        val nonWorker = !isWorker
        /**
         * Geo-distant or non-worker uploads get a cap adjusted for the meter; nearby worker
         * uploads keep the unadjusted ceiling.
         */
        val upBytesCap =
            if (geo || nonWorker) {
                ThroughputCalc.meteredUploadMaxBytesPerStream(uploadBytesPerStreamAtWatchdog, streams, metered)
            } else {
                uploadBytesPerStreamAtWatchdog
            }
        /**
         * The shared byte law applies only to nearby worker uploads that have a maximum time.
         */
        val uploadCap =
            if (isWorker && !geo && maxTimeS != null) {
                UploadByteLaw(
                    maxTimeS,
                    ThroughputCalc.uploadMaxBytesPerTest(size.rttMs, metered),
                    ThroughputCalc.uploadCapFloorS(size.rttMs, metered),
                )
            } else {
                null
            }
        val maxMb = if (isWorker) ThroughputCalc.uploadMaxBytesPerTest(size.rttMs, metered) / 1_000_000L else null
        /**
         * Records whether a byte law was in force, for the rows.
         */
        val capLabel = uploadCap != null
        // Non-worker payloads are capped to 100 MB in total when geo-distant or metered.
        val upPerStreamBytes =
            if (!isWorker) {
                var bytes = size.upPerStreamBytes
                // For example, a geo-distant run with 4 streams sends at most a quarter of the geo
                // per-test budget per stream.
                if (ThroughputCalc.isGeo(size.rttMs)) bytes = minOf(bytes, ThroughputCalc.UPLOAD_MAX_BYTES_PER_TEST_GEO / streams)
                if (metered) bytes = minOf(bytes, ThroughputCalc.UPLOAD_MAX_BYTES_PER_TEST_METERED / streams.coerceAtLeast(1))
                bytes
            } else {
                size.upPerStreamBytes
            }
        /**
         * Unlike the download timeout, this one also takes the upload maximum time into account.
         */
        val timeoutMs =
            timeoutMs(
                ThroughputCalc.uploadStreamTimeoutS(
                    size.rttMs,
                    ThroughputCalc.targetDurationS(size.rttMs),
                    maxTimeS,
                ),
            )
        val upStart = ctx.clock.monotonicNanos()
        val streamSamples = MutableList(streams) { mutableListOf<Pair<Double, Long>>() }
        val outcomes: List<UpStreamOutcome> =
            coroutineScope {
                (0 until streams).map { i ->
                    async(Dispatchers.IO) {
                        uploadStreamOutcome(
                            uploadCap, ctx, upUrl, upPerStreamBytes, timeoutMs, minTimeS, upBytesCap, maxTimeS,
                            this@ThroughputProbe, streamSamples, i,
                        )
                    }
                }.awaitAll()
            }

        // Per-stream diagnostics; offsets are ms relative to the earliest sending start in this batch.
        val diagRows =
            if (sampleCdn != null) {
                // The batch start is the earliest sending start among streams that produced a
                // result.
                val presentStarts = outcomes.mapNotNull { it.result?.sendingStartEpochMs }
                val batchStart = presentStarts.minOrNull()
                // Offsets are null when no stream has a start or when this stream has no
                // timestamp.
                fun off(v: Long?): Double? = if (batchStart == null || v == null) null else (v - batchStart).toDouble()
                // Skipped streams are left out; failed streams still appear with 0 bytes, 0 ms and
                // their error text.
                val diags =
                    outcomes.withIndex().filter { !it.value.skipped }.map { (i, o) ->
                        RowBuilders.UlStreamDiag(
                            index = i,
                            bytes = o.result?.bytesSent ?: 0L,
                            wallMs = o.result?.wallMs ?: 0.0,
                            err = o.err,
                            rqOffMs = off(o.result?.sendingStartEpochMs),
                            rsOffMs = off(o.result?.responseStartEpochMs),
                        )
                    }
                listOf(
                    RowBuilders.speedDiagUlStreams(
                        ts,
                        target,
                        testId,
                        diags,
                    ),
                )
            } else {
                emptyList()
            }

        val okParts = outcomes.mapNotNull { it.result }
        // HTTP status tokens of the failed streams.
        val statusTokens = outcomes.mapNotNull { o -> o.err?.let { ThroughputCalc.httpStatusToken(it) } }
        /**
         * HTTP 413 (Payload Too Large) on any stream is passed to the adapter with timeouts, like
         * them as a signal to reduce the payload.
         */
        val has413 = statusTokens.any { it.startsWith("413 ") }

        if (okParts.isEmpty()) {
            val anyTimedOut = outcomes.any { it.timedOut }
            // Total failure adapts from 0 Mbps; the timeout-or-413 flag goes in the third
            // argument.
            val next =
                ThroughputCalc.adaptUpload(
                    0.0,
                    false,
                    anyTimedOut || has413,
                    size.upPerStreamBytes,
                    prevUpMbps,
                    size.rttMs,
                )
            val errKind = if (anyTimedOut) "timeout" else statusTokens.firstOrNull() ?: "all upload streams failed"
            val errRow = RowBuilders.throughputUpError(ts, target, errKind, backend, sampleTestId, arm, if (isWorker) minTimeS else null, maxTimeS, maxMb, metered, capLabel)
            // The previous upload rate is returned, so a failed upload does not reset the carried
            // rate.
            return DirResult(rows = diagRows + errRow, next = next, upMbps = prevUpMbps)
        }

        val elapsedMs = (ctx.clock.monotonicNanos() - upStart) / 1e6
        /**
         * Unlike the download, streams that returned a result with 0 bytes still count as
         * survivors here.
         */
        val totalWall = survivorWallMs(elapsedMs, streams, okParts.map { it.wallMs })
        val bytesSent = okParts.sumOf { it.bytesSent }
        // With an arm set, the active rate uses the union of the streams' send windows.
        val sentParts = okParts.filter { it.bytesSent > 0L }
        /**
         * With an arm, the active window is the union of each sending stream's send-start to
         * response-start span.
         */
        val activeWindowMs =
            if (arm != null) {
                ThroughputCalc.unionWindowMs(sentParts.map { it.sendingStartEpochMs to it.responseStartEpochMs })
            } else {
                null
            }
        val upMbps = ThroughputCalc.rawMbps(bytesSent, totalWall)
        val upActiveMbps =
            if (activeWindowMs != null) {
                ThroughputCalc.rawMbps(bytesSent, activeWindowMs)
            } else {
                upMbps
            }
        /**
         * The longest server-reported duration, or 0.0 when no stream reports one.
         */
        val serverMaxDurationS = okParts.mapNotNull { it.serverDurationMs }.maxOrNull() ?: 0.0
        /**
         * Trust depends on the measured wall, the RTT and whether this is a flight run.
         */
        val uploadWindowUntrusted =
            ThroughputCalc.uploadWindowUntrusted(
                totalWall,
                size.rttMs,
                isFlight,
            )
        val upNext =
            ThroughputCalc.adaptUpload(
                upMbps,
                uploadWindowUntrusted,
                false,
                size.upPerStreamBytes,
                prevUpMbps,
                size.rttMs,
                downMbps,
            )
        /**
         * An untrusted window carries the previous rate forward instead of this one.
         */
        val upMbpsSteady = if (uploadWindowUntrusted) prevUpMbps else upMbps

        val uploadSampleRows =
            if (sampleCdn != null) {
                buildList {
                    outcomes.forEachIndexed { i, o ->
                        val r = o.result
                        // Only streams that actually sent bytes emit samples.
                        if (r != null && r.bytesSent > 0L) {
                            for ((off, bytes) in SpeedSampleCadence.thin(monotonicTail(streamSamples[i]))) {
                                add(RowBuilders.speedSample(ts, target, testId, "up", off, bytes, i, sampleCdn))
                            }
                        }
                    }
                }
            } else {
                emptyList()
            }

        // Worker uploads classify a complete success as a byte-cap or time-cap stop.
        val stopReason =
            if (!isWorker || bytesSent <= 0L) {
                null
            } else {
                when {
                    // Any timed-out stream leaves the stop reason unset.
                    outcomes.any { it.timedOut } -> null
                    // Without a "max_bytes" verdict from the law, a stream that reached upBytesCap
                    // still gives "max_bytes"; otherwise it is "max_time". For example, cap 25 MB
                    // and one stream sent 25 MB gives "max_bytes".
                    uploadCap?.stopReason != "max_bytes" -> if (upBytesCap != null && okParts.any { it.bytesSent >= upBytesCap }) "max_bytes" else "max_time"
                    else -> "max_bytes"
                }
            }
        /**
         * Unusable streams are the non-skipped streams minus those that sent bytes; for example, 4
         * streams with 1 skipped and 2 sending gives 1.
         */
        val row =
            RowBuilders.throughputUp(
                ts,
                target,
                upActiveMbps,
                totalWall,
                bytesSent,
                upMbps,
                upMbps,
                upNext,
                backend,
                "wall_clock",
                serverMaxDurationS,
                totalWall,
                this@ThroughputProbe.streams,
                sampleTestId,
                okParts.map { it.negotiatedProtocol },
                isWorker,
                stopReason,
                minTimeS,
                maxTimeS ?: 0.0,
                if (arm != null) okParts.mapNotNull { it.header(SRV_PROTO_HEADER) } else emptyList(),
                arm,
                activeWindowMs,
                if (arm != null) okParts.mapNotNull { it.header("x-upload-bytes-received")?.trim()?.toLongOrNull() }.takeIf { it.isNotEmpty() }?.sum() else null,
                if (arm != null) okParts.mapNotNull { it.header("x-upload-active-ms")?.trim()?.toDoubleOrNull() }.maxOrNull() else null,
                if (arm != null) okParts.mapNotNull { it.header("x-upload-first-byte-ms")?.trim()?.toDoubleOrNull() }.maxOrNull() else null,
                okParts.firstOrNull()?.header("x-client-tcp-rtt-ms"),
                okParts.firstOrNull()?.header("x-client-quic-rtt-ms"),
                okParts.firstOrNull()?.header("cf-ray"),
                okParts.firstOrNull()?.header("cf-meta-colo"),
                maxMb,
                metered,
                (streams - outcomes.count { it.skipped }) - okParts.count { it.bytesSent > 0L },
                capLabel,
            )

        // An untrusted window never reports a trusted rate.
        val trustedRate =
            if (uploadWindowUntrusted) {
                // An untrusted window yields no trusted rate.
                null
            } else {
                // A non-positive active rate also yields no trusted rate.
                upActiveMbps.takeIf { it > 0.0 }
            }

        /**
         * Diagnostic rows come first, then the throughput row, then the samples.
         */
        return DirResult(
            rows = diagRows + row + uploadSampleRows,
            next = upNext,
            upMbps = upMbpsSteady,
            trustedUpMbps = trustedRate,
            untrusted = uploadWindowUntrusted,
        )
    }

    /** Tail of a stream's samples starting after the last drop in the byte counter. */
    private fun monotonicTail(samples: List<Pair<Double, Long>>): List<Pair<Double, Long>> {
        // The last drop wins. For example, samples [(0,10),(1,20),(2,5),(3,15)] drop at index 2,
        // so the result is [(2,5),(3,15)].
        var start = 0
        for (i in 1 until samples.size) {
            if (samples[i].second < samples[i - 1].second) start = i
        }
        // With no drop, the original list is returned as is; otherwise the result is a subList
        // view of it.
        return if (start != 0) samples.subList(start, samples.size) else samples
    }

    /**
     * Every `{size}` occurrence in the template is replaced with the decimal byte count.
     */
    internal fun downUrl(sizeBytes: Long): String = downUrlTemplate.replace("{size}", sizeBytes.toString())

    /**
     * Truncates toward zero; for example, 2.5999 s becomes 2599 ms.
     */
    private fun timeoutMs(seconds: Double): Int = (seconds * 1000.0).toInt()

    /** [backendFault] = the download failed on every stream without any stream timing out. */
    data class AdaptiveResult(
        val rows: List<CsvRow>,
        val next: SizeState,
        val backendFault: Boolean = false,
        val trustedUpMbps: Double? = null,
        val uploadUntrusted: Boolean? = null,
    )

    /**
     * Per-direction result; `next` is the adapted per-stream byte size for that direction only.
     */
    private data class DirResult(
        val rows: List<CsvRow>,
        val next: Long,
        val upMbps: Double = 0.0,
        val backendFault: Boolean = false,
        val downMbps: Double = 0.0,
        val trustedUpMbps: Double? = null,
        val untrusted: Boolean = false,
    )

    /** Outcome of one download stream: its result, or null with the timeout flag and error text. */
    data class StreamOutcome<T>(
        val value: T?,
        val timedOut: Boolean,
        val err: String? = null,
    )

    /**
     * Shared constants and the RTT-based seeding that initialState above delegates to.
     */
    companion object {
        /** Akamai diagnostic Pragma headers. */
        const val AKAMAI_DEBUG_PRAGMA =
            "akamai-x-cache-on, akamai-x-check-cacheable, " +
                "akamai-x-get-request-id, akamai-x-serial-no"

        /** Response header carrying the server-observed HTTP protocol. */
        const val SRV_PROTO_HEADER = "x-server-http-protocol"

        /** `rttMs == null` = nothing measured yet; the seeds are then taken at 0 ms RTT. */
        fun initialState(
            rttMs: Double?,
            cfUpload: Boolean,
        ): SizeState =
            SizeState(
                downPerStreamBytes = ThroughputCalc.cfFirstDownBytesPerStream(rttMs ?: 0.0),
                upPerStreamBytes = ThroughputCalc.firstUploadBytesPerStream(rttMs ?: 0.0, cfUpload),
                rttMs = rttMs ?: 0.0,
            )
    }
}
