package com.belreno.android.probes

import com.belreno.android.model.CsvRow
import com.belreno.android.model.Targets
import com.belreno.android.model.TimestampFormat
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

// For each URL in Targets.HTTP, time a HEAD request and emit a row carrying the status code and the
// Via / X-Cache / X-Cache-Hits / X-Forwarded-For / Server headers. An IOException yields a loss row.

/** HTTP HEAD-RTT probe. */
class HttpHeadProbe(
    private val urls: List<String> = Targets.HTTP,
    private val timeout: Duration = 12.toDuration(DurationUnit.SECONDS),
) : OneShotProbe {
    override val type = "http"
    private var seq = 0

    /**
     * URLs are measured one after another in list order, and an empty list yields no rows.
     */
    override suspend fun measure(ctx: ProbeContext): List<CsvRow> = urls.map { measureOne(ctx, it) }

    /** One HEAD to [url]. */
    internal suspend fun measureOne(ctx: ProbeContext, url: String): CsvRow {
        // The sequence number is taken before the request, so loss rows also use a number. The
        // first row of an instance gets 1.
        seq++
        val st = TimestampFormat.format(ctx.clock.nowUtc())
        val dest = hostOf(url)
        val t0 = ctx.clock.monotonicNanos()
        return try {
            val r = ctx.http.head(url, timeoutMillis = timeout.inWholeMilliseconds.toInt(), isolated = false)
            // Elapsed monotonic nanoseconds become milliseconds; for example, 12,500,000 ns gives
            // 12.5.
            val rtt = (ctx.clock.monotonicNanos() - t0) / 1e6
            // Empty header values are recorded as null, the same as absent headers.
            RowBuilders.http(
                st, dest, rtt, seq, r.statusCode,
                via = r.header("Via")?.takeIf { it.isNotEmpty() },
                xCache = r.header("X-Cache")?.takeIf { it.isNotEmpty() },
                xCacheHits = r.header("X-Cache-Hits")?.takeIf { it.isNotEmpty() },
                xFwdFor = r.header("X-Forwarded-For")?.takeIf { it.isNotEmpty() },
                server = r.header("Server")?.takeIf { it.isNotEmpty() },
            )
        } catch (_: IOException) {
            // A loss row records the time until the failure, which can approach the 12000 ms
            // timeout.
            val rtt = (ctx.clock.monotonicNanos() - t0) / 1e6
            RowBuilders.httpLoss(st, dest, rtt, seq)
        }
    }

    private fun hostOf(url: String): String = url.substringAfter("://").substringBefore("/")
}
