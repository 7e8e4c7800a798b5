package com.belreno.android.probes

import com.belreno.android.model.CsvRow
import com.belreno.android.model.Targets
import com.belreno.android.model.TimestampFormat
import java.io.IOException
import kotlin.text.substringBeforeLast
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * HTTP/3 application-layer RTT to each QUIC host, one row per host. Issues an HTTPS HEAD through
 * [HttpEngine]: a result whose negotiated protocol normalizes to "h3" yields a `quic` row; any other
 * protocol yields a fallback row, and an I/O failure yields a loss row.
 */
class QuicProbe(
    private val targets: List<String> = Targets.QUIC,
    private val timeout: Duration = 5.toDuration(DurationUnit.SECONDS),
) : OneShotProbe {
    override val type = "quic"

    private var seq = 0

    /**
     * Results come back in targets order. Only IOException becomes a row, so any other exception
     * from one host cancels the other hosts and leaves measure.
     */
    override suspend fun measure(ctx: ProbeContext): List<CsvRow> = coroutineScope {
        // Sequence numbers are assigned before any async starts, so there's no concurrent write to
        // seq. They keep counting across calls: two targets get 1,2, then 3,4 on the next call.
        targets.map { key -> seq += 1; key to seq }
            .map { (key, sq) -> async { measureOne(ctx, key, sq) } }
            .awaitAll()
    }

    internal suspend fun measureOne(ctx: ProbeContext, target: String, seq: Int): CsvRow {
        // The timestamp is taken before the request, so it marks the attempt's start, not its end.
        val ts = TimestampFormat.format(ctx.clock.nowUtc())
        return try {
            val res = ctx.http.head(
                url = urlFor(target),
                timeoutMillis = timeout.inWholeMilliseconds.toInt(),
                isolated = true,
            )
            if (RowBuilders.normalizeHttpProto(res.negotiatedProtocol) == "h3") {
                RowBuilders.quic(ts, target, res.rttMs, seq)
            } else {
                // The fallback row keeps the raw protocol string, not the normalized one.
                RowBuilders.quicFallback(ts, target, seq, res.negotiatedProtocol)
            }
        } catch (e: IOException) {
            RowBuilders.quicLoss(ts, target, seq)
        }
    }

    /** Targets are `host:port`; the HEAD goes to the host's root over HTTPS. */
    private fun urlFor(target: String): String = "https://${target.substringBeforeLast(':')}/"
}
