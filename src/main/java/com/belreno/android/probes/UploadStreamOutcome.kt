package com.belreno.android.probes

import java.io.IOException

/**
 * One upload stream of [ThroughputProbe]: skipped without a request once the shared
 * [UploadByteLaw] has stopped, otherwise calls `ctx.http.upload` and records progress samples
 * into `perStreamSamples[i]`. An [IOException] becomes an error outcome, except that an
 * HTTP 413 on a stream that sent nothing after the law stopped counts as a law skip.
 */
@Suppress("LongParameterList", "ReturnCount")
suspend fun uploadStreamOutcome(
    upLaw: UploadByteLaw?, ctx: ProbeContext, upUrl: String,
    upPayloadBytes: Long, upTimeoutMs: Int, upMinTimeS: Double, effectiveUpMaxBytes: Long?,
    upMaxTimeS: Double?, probe: ThroughputProbe,
    perStreamSamples: List<MutableList<Pair<Double, Long>>>, i: Int,
): ThroughputProbe.UpStreamOutcome {
    // A stream whose turn comes after the shared law fired opens no further request.
    if (upLaw?.check(System.nanoTime()) != null) {
        // Skipped streams carry no result and no error tag, so they are not counted as failures.
        return ThroughputProbe.UpStreamOutcome(
            result = null, err = null, timedOut = false, skipped = true,
        )
    }
    return try {
        val r = ctx.http.upload(
            upUrl, upPayloadBytes, upTimeoutMs,
            isolated = true, minTimeS = upMinTimeS, maxBytes = effectiveUpMaxBytes,
            maxTimeS = upMaxTimeS, requestHeaders = probe.requestHeaders,
            arm = probe.arm,
            onSample = { d, l -> perStreamSamples[i].add(d to l) },
            law = upLaw,
        )
        ThroughputProbe.UpStreamOutcome(
            result = r, err = null, timedOut = false,
        )
    } catch (e: IOException) {
        // Largest byte count this stream reported; 0 when it made no progress.
        val upEmitted = perStreamSamples[i].maxOfOrNull { it.second } ?: 0L
        // A null message still gives a non-null error tag, so a failure is never reported without
        // one.
        val s = e.message ?: "error"
        val err =
            if (upEmitted == 0L && upLaw?.stopReason != null &&
                ThroughputCalc.httpStatusToken(s)?.startsWith("413 ") == true
            ) {
                return ThroughputProbe.UpStreamOutcome(
                    result = null, err = null, timedOut = false, skipped = true,
                )
            } else { s }
        ThroughputProbe.UpStreamOutcome(
            result = null, err = err, timedOut = probe.isTimeout(e),
        )
    }
}
