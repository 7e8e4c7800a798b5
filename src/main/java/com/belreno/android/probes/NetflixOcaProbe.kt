package com.belreno.android.probes

import com.belreno.android.model.CsvRow
import com.belreno.android.model.NetflixResult
import com.belreno.android.model.TimestampFormat
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Netflix OCA throughput: the OCA from [discovery] is downloaded over [conns] parallel
 * connections for a timed window sized by [lastRttMs], all sharing one [OcaByteLaw]. Emits one
 * `cdn_throughput` row, or a `skipped=` row when there is no target or no connection loaded.
 */
class NetflixOcaProbe(
    private val discovery: CachedOcaDiscovery,
    /** Latest edge RTT; null = not measured yet, taken as terrestrial. */
    private val lastRttMs: Double?,
    /** Parallel connections: 1, or 4 for the x4 arm. */
    private val conns: Int,
    private val testId: Int,
    /** Settle time the caller waits after a loaded x4 run; stamped on the row. */
    private val settleS: Double,
) {
    /** One connection's download over all its fetches; times are ms from the run start. */
    class Stream(
        val bytes: Long,
        val ttfbMs: Double,
        val wallMs: Double,
        val contentType: String,
        val samples: List<Pair<Double, Long>>,
    )

    /** [loaded] = some connection delivered bytes; [attempted] = a fetch was started. */
    data class Outcome(val rows: List<CsvRow>, val loaded: Boolean, val attempted: Boolean)

    private val rtt = lastRttMs ?: 0.0
    private val windowS = ThroughputCalc.targetDurationS(rtt)

    /** Discovers the OCA, downloads from it and builds the row. */
    suspend fun run(ctx: ProbeContext): Outcome {
        val ts = TimestampFormat.format(ctx.clock.nowUtc())
        val cached = discovery.hasTarget
        var target = discovery.discover()
            ?: return Outcome(listOf(RowBuilders.cdnSkipped(ts, "no_target", conns)), loaded = false, attempted = false)
        var start = ctx.clock.monotonicNanos()
        var law = OcaByteLaw(conns, ThroughputCalc.minTimeS(rtt), windowS)
        var streams = download(ctx, target.url, start, law)
        // A cached OCA URL can go stale; a fresh discovery gets one more try.
        if (streams.isEmpty() && cached) {
            discovery.rediscover()?.let {
                target = it
                start = ctx.clock.monotonicNanos()
                law = OcaByteLaw(conns, ThroughputCalc.minTimeS(rtt), windowS)
                streams = download(ctx, target.url, start, law)
            }
        }
        val elapsedMs = (ctx.clock.monotonicNanos() - start) / 1e6
        if (streams.isEmpty()) {
            val row = RowBuilders.cdnSkipped(ts, "error", conns, law.total, elapsedMs, settleS)
            // Bytes moved before the failure still load the link, and the row then carries settle_s.
            return Outcome(listOf(row), loaded = law.total > 0L, attempted = true)
        }
        val totalBytes = streams.sumOf { it.bytes }
        val wallMs = streams.maxOf { it.wallMs }
        val ttfbMs = streams.minOf { it.ttfbMs }
        val deliveredMbps = ThroughputCalc.rawMbps(totalBytes, wallMs)
        // The rolling-median rate; with too few samples for a curve it falls back to delivered.
        val timedMbps =
            SustainedRate.sustainedDisplayMbps(SustainedRate.mergeStreamSamples(streams.map { it.samples }))
                .takeIf { it > 0.0 } ?: deliveredMbps
        val row = RowBuilders.cdnThroughput(
            ts, totalBytes, ttfbMs, wallMs, timedMbps, deliveredMbps,
            streams.first().contentType, target.host, windowS.toInt(), law.stopReason ?: "complete", testId,
            conns = conns,
            connsOk = streams.size,
            settleS = settleS,
            locationNotes = RowBuilders.ocaLocationNotes(target, target.host),
            stalled = NetflixResult.isStall(ttfbMs, windowS.toInt(), totalBytes),
        )
        return Outcome(listOf(row), loaded = totalBytes > 0L, attempted = true)
    }

    /** The [conns] connections in parallel; only those that loaded are returned. */
    private suspend fun download(ctx: ProbeContext, url: String, start: Long, law: OcaByteLaw): List<Stream> =
        coroutineScope {
            (0 until conns).map {
                async(Dispatchers.IO) { timedDownloadStream(this@NetflixOcaProbe, ctx, url, start, law, windowS) }
            }.awaitAll().filterNotNull()
        }

    /**
     * One connection: fetches [url] again and again until [maxTimeS] from [start] has passed or
     * [law] has stopped. Null when the connection failed or delivered nothing.
     */
    internal suspend fun streamWorker(
        ctx: ProbeContext,
        url: String,
        start: Long,
        law: OcaByteLaw,
        maxTimeS: Double,
        isolated: Boolean,
    ): Stream? {
        val seen = AtomicLong(0L)
        val samples = ArrayList<Pair<Double, Long>>()
        val fetchTimeoutMs = (ThroughputCalc.streamTimeoutS(lastRttMs, maxTimeS) * 1000.0).toInt()
        var ttfbMs: Double? = null
        var contentType = ""
        try {
            coroutineScope {
                val self = AtomicReference<Job>()
                while (true) {
                    val atMs = (ctx.clock.monotonicNanos() - start) / 1e6
                    val remainingS = maxTimeS - atMs / 1000.0
                    if (remainingS <= 0.0 || law.check(atMs / 1000.0) != null) break
                    val r = streamWorkerBody(
                        self, law, ctx, url, fetchTimeoutMs, isolated, remainingS, seen.get(), seen, samples, atMs,
                    ) ?: break
                    if (ttfbMs == null) ttfbMs = atMs + r.ttfbMs
                    if (contentType.isEmpty()) contentType = r.contentType
                    // An empty body would only repeat the same fetch.
                    if (r.totalBytes == 0L) break
                }
            }
        } catch (_: IOException) {
            return null
        }
        val bytes = seen.get()
        if (bytes == 0L) return null
        val wallMs = (ctx.clock.monotonicNanos() - start) / 1e6
        // A fetch cut by the law has no result; its first sample stands in for the first byte.
        return Stream(bytes, ttfbMs ?: samples.first().first, wallMs, contentType, samples)
    }
}
