package com.belreno.android.probes

import java.io.IOException

/**
 * One download stream of [ThroughputProbe]: calls `ctx.http.download` with the shared
 * [DownloadByteLaw] and records progress samples into `perStreamSamples[i]`. An [IOException]
 * becomes a failed [ThroughputProbe.StreamOutcome] carrying the timeout flag and the error text.
 */
suspend fun downloadStreamOutcome(
    ctx: ProbeContext, probe: ThroughputProbe, reqBytes: Long, lawMaxBytes: Long,
    downTimeoutMs: Int, lawMinTimeS: Double, lawMaxTimeS: Double?,
    downReqHeaders: Map<String, String>,
    law: DownloadByteLaw?,
    perStreamSamples: List<MutableList<Pair<Double, Long>>>, i: Int,
): ThroughputProbe.StreamOutcome<HttpDownloadResult> =
    try {
        // The shared law and the per-stream sample list go into one request; every progress report
        // appends an (elapsed, bytes) pair to this stream's list only.
        val r = ctx.http.download(
            probe.downUrl(reqBytes), lawMaxBytes, downTimeoutMs,
            isolated = true, minTimeS = lawMinTimeS, maxTimeS = lawMaxTimeS,
            requestHeaders = downReqHeaders,
            arm = probe.arm,
            onSample = { d, l -> perStreamSamples[i].add(d to l) },
            law = law,
        )
        ThroughputProbe.StreamOutcome(r, timedOut = false)
    } catch (e: IOException) {
        // A failed stream has no result. timedOut holds whether the exception counts as a timeout.
        // err may be null if the exception has no message.
        ThroughputProbe.StreamOutcome(null, timedOut = probe.isTimeout(e), err = e.message)
    }
