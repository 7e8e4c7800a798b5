package com.belreno.android.probes

import com.belreno.android.model.CaptureSchedule
import com.belreno.android.model.CsvRow
import com.belreno.android.model.Targets
import com.belreno.android.model.TimestampFormat
import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * UDP/DNS continuous probe whose [measureOnce] combines [DnsPacket] build/match with
 * [DatagramTransport] send/receive.
 *
 * Each cycle cycles through [targets]; sends a DNS A-query to port 53 with a 16-bit txn_id
 * derived from the sequence counter; waits up to [timeout] for a reply whose txn_id matches;
 * on a match emits RTT_ms, on timeout/IOException emits a loss row.
 */
class UdpDnsProbe(
    private val targets: List<String> = Targets.UDP_DNS,
    private val cadence: Duration = CaptureSchedule.Cadence.UDP_DNS,
    private val timeout: Duration = 2.toDuration(DurationUnit.SECONDS),
    private val qname: String = "www.google.com",
) : ContinuousProbe {

    override val type = "udp"

    override fun rows(ctx: ProbeContext): Flow<CsvRow> = flow {
        var seq = 0
        while (true) {
            // Targets are used round-robin from index 0, while measureOnce receives a 1-based seq.
            // With 3 targets, seq 1, 2, 3, 4 hit targets 0, 1, 2, 0.
            val target = targets[seq % targets.size]
            seq += 1
            emit(measureOnce(ctx, target, seq))
            delay(cadence)   // a delay() past cancellation propagates → loop ends
        }
    }.flowOn(Dispatchers.IO)

    /** One send+recv cycle for [target]. The A-query name is [qname]. */
    internal fun measureOnce(ctx: ProbeContext, target: String, seq: Int): CsvRow {
        val ts = TimestampFormat.format(ctx.clock.nowUtc())
        // The id wraps every 65536 queries. For example, seq 65537 gives id 1.
        val txnId = seq and 0xFFFF     // 16-bit txn id
        val query = DnsPacket.buildQuery(txnId, qname)
        return try {
            val rttMs = roundTrip(ctx, target, query, txnId)
            RowBuilders.udp(ts, target, rttMs, seq)
        } catch (e: IOException) {
            // Any IOException, including the timeout thrown in roundTrip, becomes a loss row. The
            // seq is still used up.
            RowBuilders.udpLoss(ts, target, seq)
        }
    }

    /** Open a datagram socket, send [query] to ([target]:53), and wait up to [timeout]
     *  for a matching txn_id reply. Returns RTT in ms. Throws on timeout / IO error. */
    private fun roundTrip(ctx: ProbeContext, target: String, query: ByteArray, expectedTxnId: Int): Double =
        ctx.net.openDatagram().use { sock ->
            val start = ctx.clock.monotonicNanos()
            // The deadline starts before send, so time spent sending counts toward the timeout.
            val deadlineNanos = start + timeout.inWholeNanoseconds
            sock.send(target, DNS_PORT, query)
            // Drain packets until we see our txn_id or run out of time.
            while (true) {
                val remaining = deadlineNanos - ctx.clock.monotonicNanos()
                if (remaining <= 0) throw SocketTimeoutException("udp dns timeout")
                // The remaining nanoseconds are truncated to milliseconds with a minimum of 1, so
                // a 0.4 ms remainder still waits 1 ms.
                val reply = sock.receive(maxOf(1, (remaining / 1_000_000L).toInt()))
                if (DnsPacket.txnIdMatches(reply, expectedTxnId)) break
                // Stale reply from an earlier query — loop and wait for ours.
            }
            // The RTT includes time spent skipping stale replies. For example, 12_345_678 ns gives
            // 12.345678 ms.
            (ctx.clock.monotonicNanos() - start) / 1_000_000.0
        }

    private companion object {
        const val DNS_PORT = 53
    }
}
