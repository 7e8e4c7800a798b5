/*
 * Times a TCP connect to each target host:port, giving one row per target in list order. Targets
 * run one after another on the IO dispatcher. A connect that throws IOException yields a loss row
 * instead of aborting the batch.
 */
package com.belreno.android.probes

import com.belreno.android.model.CsvRow
import com.belreno.android.model.Targets
import com.belreno.android.model.TimestampFormat
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * TCP CONNECT time against a host:port — a failed connect is a loss. One `tcp`
 * row per target.
 */
class TcpConnectProbe(
    private val targets: List<String> = Targets.TCP,
    private val timeout: Duration = 5.toDuration(DurationUnit.SECONDS),
) : OneShotProbe {
    override val type: String = "tcp"

    /**
     * Counts every attempt made by this instance, across all measure calls.
     */
    private var seq = 0

    override suspend fun measure(ctx: ProbeContext): List<CsvRow> = withContext(Dispatchers.IO) {
        targets.map { measureOne(ctx, it) }
    }

    internal fun measureOne(ctx: ProbeContext, target: String): CsvRow {
        seq++
        val ts = TimestampFormat.format(ctx.clock.nowUtc())
        // Splitting at the last colon makes "host.example:443" give host "host.example" and port
        // 443.
        val host = target.substringBeforeLast(':')
        val port = target.substringAfterLast(':').toInt()
        return try {
            val t0 = ctx.clock.monotonicNanos()
            ctx.net.connectTcp(host, port, timeout.inWholeMilliseconds.toInt())
            // Monotonic nanoseconds to milliseconds, e.g. 2_500_000 ns gives 2.5 ms.
            val ms = (ctx.clock.monotonicNanos() - t0) / 1e6
            RowBuilders.tcp(ts, target, ms, seq)
        } catch (_: IOException) {
            RowBuilders.tcpLoss(ts, target, seq)
        }
    }
}
