package com.belreno.android.probes

import com.belreno.android.model.CaptureSchedule
import com.belreno.android.model.CsvRow
import com.belreno.android.model.Targets
import com.belreno.android.model.TimestampFormat
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Continuous ping probe: pings [targets] round-robin, one echo every [cadence], keeping a
 * separate sequence number per target.
 */
class PingProbe(
    private val targets: List<String> = Targets.PING,
    private val cadence: Duration = CaptureSchedule.Cadence.PING,
    private val timeout: Duration = 2.seconds,
) : ContinuousProbe {

    override val type = "ping"

    override fun rows(ctx: ProbeContext): Flow<CsvRow> = flow {
        // Each target has its own counter, starting at 1. With targets A and B, the sequence is
        // A1, B1, A2, B2.
        val seqs = IntArray(targets.size)
        var i = 0
        while (true) {
            // targets must be non-empty; an empty list fails here on the first pass.
            seqs[i]++
            emit(measureOnce(ctx, targets[i], seqs[i]))
            i = (i + 1) % targets.size
            // The loop ends only when the collector is cancelled, which delay honours.
            delay(cadence)
        }
    }.flowOn(Dispatchers.IO)

    /** One echo to [target]; a failure to open, echo or close records a loss row. */
    internal fun measureOnce(ctx: ProbeContext, target: String, seq: Int): CsvRow {
        // The timestamp is taken before the socket opens, so loss rows carry the attempt time.
        val ts = TimestampFormat.format(ctx.clock.nowUtc())
        return try {
            // use closes the socket after every echo, including when echo throws.
            val rtt = ctx.net.openIcmp().use { icmp ->
                icmp.echo(target, seq, timeout.inWholeMilliseconds.toInt())
            }
            RowBuilders.ping(ts, target, rtt, seq)
        } catch (e: IOException) {
            RowBuilders.pingLoss(ts, target, seq)
        }
    }
}
