package com.belreno.android.probes

import com.belreno.android.model.Fmt
import com.belreno.android.model.Targets
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/** Preflight RTT: the worker's /speed-test/download and the Cloudflare `__down` endpoint are each fetched
 *  at 1000 bytes, in parallel. A leg's reading is its TTFB, kept only when the response carries `cf-ray`.
 *  A geo-looking result is re-measured once. */
class Preflight(
    private val workerUrl: String = Targets.SPEED_TCP_BASE + Preflight.sizeParam(Targets.SPEED_WORKER_DOWN_PATH),
    private val cfUrl: String = Preflight.sizeParam("https://speed.cloudflare.com/__down?bytes={size}"),
    private val workerHeaders: Map<String, String> = emptyMap(),
) {
    /** One leg's outcome and per-connect timing (ms), null where a phase didn't apply. */
    data class LegDiag(
        val err: String? = null, val code: Int? = null, val status: Int? = null,
        val ms: Double? = null, val proto: String? = null,
        val reused: Boolean? = null,
        val dnsMs: Double? = null, val tcpMs: Double? = null, val tlsMs: Double? = null,
        val tlsOpen: Boolean = false,
    ) {
        /**
         * Only present values become tokens, each led by a space. Non-finite or negative times are
         * dropped. For example, prefix "w" with err "no_cf_ray" and status 503 gives "
         * w_err=no_cf_ray w_status=503".
         */
        fun tokens(prefix: String): String = listOf<Pair<String, String?>>(
            "err" to err, "code" to code?.toString(), "status" to status?.toString(),
            "ms" to ms?.takeIf { it.isFinite() && it >= 0 }?.let { Fmt.fixed(it, 0) },
            "proto" to proto,
            "reused" to reused?.let { if (it) "1" else "0" },
            "dns_ms" to dnsMs?.takeIf { it.isFinite() && it >= 0 }?.let { Fmt.fixed(it, 0) },
            "tcp_ms" to tcpMs?.takeIf { it.isFinite() && it >= 0 }?.let { Fmt.fixed(it, 0) },
            "tls_ms" to tlsMs?.takeIf { it.isFinite() && it >= 0 }?.let { Fmt.fixed(it, 0) },
            "tls_open" to (if (tlsOpen) "1" else null),
        ).mapNotNull { (k, v) -> v?.let { " ${prefix}_$k=$it" } }.joinToString("")
    }

    private data class Leg(val ms: Double?, val diag: LegDiag)

    data class Legs(val worker: Double?, val cf: Double?)   // each null when its leg gave no usable reading
    data class Result(val rttMs: Double, val coldRttMs: Double, val isGeo: Boolean, val workerReachable: Boolean)
    data class Run(val result: Result?, val worker: LegDiag, val cf: LegDiag)

    /** Measures both legs, applies the geo decision and returns the result with the cold legs' diagnostics. */
    suspend fun run(ctx: ProbeContext): Run {
        val (worker, cf) = measure(ctx)
        /**
         * The cold legs' diagnostics are always the ones returned; the re-measured legs only feed
         * the RTT decision.
         */
        val result = decide(Legs(worker.ms, cf.ms)) { measure(ctx).let { (w, c) -> Legs(w.ms, c.ms) } }
        return Run(result, worker.diag, cf.diag)
    }

    private suspend fun measure(ctx: ProbeContext): Pair<Leg, Leg> = coroutineScope {
        val worker = async { leg(ctx, workerUrl, workerHeaders) }
        val cf = async { leg(ctx, cfUrl, emptyMap()) }
        // Both legs are started before either is awaited, so they overlap. Any non-IOException
        // from one leg cancels the other and propagates.
        worker.await() to cf.await()
    }

    /** One leg: GET [url]; ms = TTFB when the response carries `cf-ray`, else null.
     *  The connection timing reported by the HTTP engine is folded into [LegDiag]. */
    private suspend fun leg(ctx: ProbeContext, url: String, headers: Map<String, String>): Leg {
        val timingDeferred = CompletableDeferred<ConnTiming?>()
        val t0 = ctx.clock.monotonicNanos()
        val res: Any = try {
            ctx.http.downloadWithTiming(url, PREFLIGHT_BYTES, PREFLIGHT_TIMEOUT_MS, headers) {
                timingDeferred.complete(it)
            }
        } catch (e: IOException) {
            e
        }
        // Elapsed time is taken before the timing wait, so the up-to-250 ms wait never inflates
        // it.
        val elapsed = (ctx.clock.monotonicNanos() - t0) / 1e6
        // The timing callback may arrive after the download returns; wait briefly for it.
        val timing: ConnTiming? = withTimeoutOrNull(TIMING_WAIT_MS) { timingDeferred.await() }
        return if (res is HttpDownloadResult) {
            val cfRay = res.header("cf-ray") != null
            // A completed download is passed as status 200. The diagnostics then keep the status
            // only when `cf-ray` is absent.
            Leg(res.ttfbMs.takeIf { cfRay }, legDiag(null, 200, cfRay, elapsed, res.negotiatedProtocol, timing))
        } else {
            // Only IOException is caught above, so anything that isn't a download result is one.
            Leg(null, legDiag(res as IOException, null, false, elapsed, null, timing))
        }
    }

    companion object {
        const val PREFLIGHT_BYTES = 1_000L
        const val PREFLIGHT_TIMEOUT_MS = 10_000
        const val TIMING_WAIT_MS = 250L

        private fun sizeParam(s: String) = s.replace("{size}", PREFLIGHT_BYTES.toString())

        private fun Legs.best(): Double? = listOfNotNull(worker, cf).minOrNull()

        /** Two-time geo test: if the best cold RTT looks geo, re-measure once and use the re-measured best
         *  (falling back to the cold one when the re-measure gave nothing). */
        suspend fun decide(cold: Legs, remeasure: suspend () -> Legs): Result? {
            // With neither leg giving a cf-ray TTFB there is no result at all.
            val coldMin = cold.best() ?: return null
            // A cold minimum that looks geo triggers exactly one re-measure of both legs. The geo
            // flag is then judged on the value actually used.
            val rtt = if (ThroughputCalc.isGeo(coldMin)) (remeasure().best() ?: coldMin) else coldMin
            // Reachability comes from the cold worker leg only, even when a re-measure ran.
            return Result(rttMs = rtt, coldRttMs = coldMin, isGeo = ThroughputCalc.isGeo(rtt), workerReachable = cold.worker != null)
        }

        /** Map the outcome to the diagnostic tokens. `tlsOpen` = a TLS handshake started but didn't finish. */
        fun legDiag(error: IOException?, status: Int?, cfRay: Boolean, elapsedMs: Double?,
                    proto: String?, timing: ConnTiming?): LegDiag {
            var err: String? = null; var code: Int? = null; var stat: Int? = null
            when (error) {
                is HttpStatusException -> {
                    stat = error.status
                    // A status error that carried `cf-ray` records the status with no error token.
                    if (!error.cfRay) err = "no_cf_ray"
                }
                is HttpNetException -> { err = errClass(error); code = error.internalCode }
                is IOException -> err = errClass(error)
                else -> {
                    // A response with a status but without cf-ray is flagged; a 2xx with cf-ray or no status is not.
                    if (status != null && !cfRay) { stat = status; err = "no_cf_ray" }
                }
            }
            // Elapsed time is carried only when the leg produced an error or a reported status.
            val ms = if (err != null || stat != null) elapsedMs else null
            return LegDiag(err = err, code = code, status = stat, ms = ms,
                proto = RowBuilders.normalizeHttpProto(proto),
                reused = timing?.reused,
                dnsMs = timing?.let { span(it.dnsStart, it.dnsEnd) },
                tcpMs = timing?.let { span(it.connectStart, it.sslStart ?: it.connectEnd) },
                tlsMs = timing?.let { span(it.sslStart, it.sslEnd) },
                tlsOpen = timing?.let { it.sslStart != null && it.sslEnd == null } ?: false)
        }

        /**
         * Missing or reversed timestamps give no span rather than a negative one.
         */
        private fun span(start: Long?, end: Long?): Double? =
            if (start != null && end != null && end >= start) (end - start).toDouble() else null

        fun errClass(e: IOException): String {
            // A Cronet failure is classified from its error codes; anything else from the first
            // recognised step in its cause chain.
            val phase = if (e is HttpNetException) {
                HostedVideoDecomposition.cronetErrStep(e.errorCode, e.internalCode)
            } else {
                HostedVideoErrChain.causes(e).firstNotNullOfOrNull(HostedVideoErrChain::javaNetStep)
            }
            // Map the shared phase key to the preflight token pattern.
            return when (phase) {
                "tls" -> "tls_failed"
                "dns" -> "dns_failed"
                "tcp" -> "connection_failed"
                "timeout" -> "timeout"
                else -> {
                    // Any other phase (or none) falls back to the message, then the exception type.
                    if (ThroughputCalc.isTimeoutError(e.message)) "timeout"
                    else when (e) {
                        is HttpNetException -> "cronet_${e.errorCode}"
                        else -> "err_${e::class.java.simpleName.filter { it.isLetterOrDigit() || it == '_' }.ifEmpty { "io" }}"
                    }
                }
            }
        }
    }
}
