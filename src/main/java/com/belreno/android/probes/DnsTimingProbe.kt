package com.belreno.android.probes

import com.belreno.android.model.CsvRow
import com.belreno.android.model.TimestampFormat
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a single configured hostname through the bound resolver and emits one DNS row with the
 * lookup latency (ms), whether the lookup succeeds or fails.
 */
class DnsTimingProbe(private val hostname: String = "www.google.com") : OneShotProbe {
    override val type: String = "dns"

    /**
     * resolve is a plain blocking call, so the measurement runs on Dispatchers.IO.
     */
    override suspend fun measure(ctx: ProbeContext): List<CsvRow> = withContext(Dispatchers.IO) {
        listOf(measureOnce(ctx))
    }

    internal fun measureOnce(ctx: ProbeContext): CsvRow {
        // Wall-clock time stamps the row, while elapsed time uses the monotonic clock so clock
        // changes cannot skew it.
        val start = TimestampFormat.format(ctx.clock.nowUtc())
        val t0 = ctx.clock.monotonicNanos()
        // UnknownHostException is an IOException, so a failed lookup still yields a row; other
        // exceptions propagate.
        return try {
            // Only the first address is reported, or an empty string when none came back.
            val resolved = ctx.net.resolve(hostname).firstOrNull().orEmpty()
            // Example: 12,500,000 ns becomes 12.5 ms.
            val elapsedMs = (ctx.clock.monotonicNanos() - t0) / 1_000_000.0
            RowBuilders.dns(start, hostname, elapsedMs, resolved)
        } catch (e: IOException) {
            // Lookup failed: report the error message, or the exception's class name if it has none.
            val elapsedMs = (ctx.clock.monotonicNanos() - t0) / 1_000_000.0
            RowBuilders.dnsError(start, hostname, elapsedMs, e.message ?: e.javaClass.simpleName)
        }
    }
}
