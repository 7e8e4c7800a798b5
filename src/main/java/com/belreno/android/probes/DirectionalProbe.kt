package com.belreno.android.probes

import com.belreno.android.model.CsvRow
import com.belreno.android.model.TimestampFormat
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlin.math.min
import kotlin.random.Random

/**
 * Directional one-way-delay probe.
 *
 * Each session: TCP control handshake (HELLO → SESSION) against the endpoint
 * with the lowest connect latency, then UDP test datagrams to the pinned IPv4
 * address, with replies matched by echoed client_seq.
 *
 * A reply blackout (no reply for > blackoutSeconds) counts as a lost session:
 * the receiver is torn down and a new session is established with capped
 * backoff. Sends with no reply after replyDrainSeconds are emitted as LOSS rows.
 */
class DirectionalProbe(
    private val endpoints: List<String> = listOf("dfw.reflector.example:5000"),
    private val intervalSeconds: Double = DEFAULT_INTERVAL,
    private val replyDrainSeconds: Double = REPLY_DRAIN_S,
    private val blackoutSeconds: Double = BLACKOUT_S,
    private val reestablishBackoffMinSeconds: Double = REESTABLISH_BACKOFF_MIN_S,
) : ContinuousProbe {
    override val type: String = "directional"

    /**
     * The receiver is launched into this producer scope, so cancelling the collector also cancels
     * the receiver.
     */
    override fun rows(ctx: ProbeContext): Flow<CsvRow> = channelFlow {
        runSession(ctx, this)
    }.flowOn(Dispatchers.IO)

    private suspend fun runSession(ctx: ProbeContext, out: ProducerScope<CsvRow>) {
        val established = establishSession(ctx)
        if (established == null) {
            out.send(sessionEventRow(ctx, "directional_unavailable reason=$lastEstablishFailure pool=${endpoints.size}"))
            return
        }
        var session: SessionState = established
        val pending = HashMap<Int, Pending>()
        var gen = 0
        var clientSeq = 0
        try {
            startReceiver(ctx, out, session)
            out.send(sessionEventRow(ctx, "directional_session gen=0 endpoint=${session.label} ip=${session.ip}"))
            var nextSend = ctx.clock.monotonicNanos()
            var nextBurst = ctx.clock.monotonicNanos() + sToNanos(jittered(BURST_PERIOD_S))
            // The blackout is measured from session start until the first reply arrives.
            var lastReply = ctx.clock.monotonicNanos()

            while (out.isActive) {
                val nowNanos = ctx.clock.monotonicNanos()

                // 1. Match queued replies (non-blocking).
                if (drain(session, pending) > 0) lastReply = nowNanos

                // 1b. Receiver death ends the run.
                if (session.failed.get()) {
                    out.send(sessionEventRow(ctx, "directional_receiver_died"))
                    break
                }

                // 1c. Reply blackout -> session lost; re-establish the control
                // socket with backoff.
                if (nowNanos - lastReply > sToNanos(blackoutSeconds)) {
                    teardownReceiver(session)
                    val dropped = pending.size
                    // Dropped sends get neither an OK nor a LOSS row; only their count appears in
                    // the session_lost event.
                    pending.clear()
                    out.send(sessionEventRow(ctx, "directional_session_lost gen=$gen reason=reply_blackout dropped=$dropped"))

                    var backoff = reestablishBackoffMinSeconds
                    var recovered: SessionState? = null
                    while (out.isActive) {
                        recovered = establishSession(ctx)
                        if (recovered != null) break
                        // With the default minimum of 1 s, the retry waits run 1, 2, 4, 8, 16, 30,
                        // 30 … seconds.
                        delay((backoff * MILLIS_PER_SECOND).toLong())
                        backoff = min(2.0 * backoff, REESTABLISH_BACKOFF_MAX_S)
                    }
                    // If the scope stops while retrying, recovered is null and the outer loop
                    // ends. The finally block then tears down the already torn-down session again,
                    // and the exceptions from the second close are swallowed.
                    session = (recovered ?: break)
                    gen++
                    startReceiver(ctx, out, session)
                    val reNow = ctx.clock.monotonicNanos()
                    out.send(sessionEventRow(ctx, "directional_session_reestablished gen=$gen endpoint=${session.label} ip=${session.ip}"))
                    // Resetting lastReply gives the new session a full blackout window before it
                    // can be declared lost.
                    lastReply = reNow
                    continue
                }

                // 2. Steady test.
                if (nowNanos >= nextSend) {
                    sendOne(session, clientSeq++, nowNanos, pending)
                    nextSend = nowNanos + sToNanos(jittered(intervalSeconds))
                }

                // 3. Burst: 30 sends ~10 ms apart.
                if (nowNanos >= nextBurst) {
                    var i = 0
                    while (i < BURST_SIZE && out.isActive) {
                        // Each burst send reads the clock afresh, because the 10 ms delays shift
                        // its real send time.
                        sendOne(session, clientSeq++, ctx.clock.monotonicNanos(), pending)
                        delay(BURST_GAP_MS)
                        if (drain(session, pending) > 0) lastReply = ctx.clock.monotonicNanos()
                        i++
                    }
                    // The next burst is scheduled from the end of this burst, not from its start.
                    nextBurst = ctx.clock.monotonicNanos() + sToNanos(jittered(BURST_PERIOD_S))
                }

                // 4. Emit OK/LOSS rows for sends older than the drain window.
                val drainCutoff = nowNanos - sToNanos(replyDrainSeconds)
                // Sorting by clientSeq emits rows in send order; HashMap iteration order is not.
                val ready = pending.values.asSequence()
                    .filter { it.sentNanos <= drainCutoff }
                    .sortedBy { it.clientSeq }
                    .toList()
                for (r in ready) {
                    pending.remove(r.clientSeq)
                    emit(ctx, out, session, r, gen)
                }

                // The 100 ms tick limits how precisely steady sends and blackout checks follow
                // their schedule.
                delay(TICK_MS)
            }
        } finally {
            // Runs on every exit, including cancellation; NonCancellable lets the
            // teardown's join suspend even when the scope is already cancelled.
            withContext(NonCancellable) { teardownReceiver(session) }
        }
    }

    /** A decoded reply with its monotonic receive time. */
    private class ReplyItem(val clientSeq: Int, val reply: DirectionalWire.Reply, val t4Nanos: Long)

    private fun drain(session: SessionState, pending: MutableMap<Int, Pending>): Int {
        var matched = 0
        while (true) {
            val item = session.replies.tryReceive().getOrNull() ?: break
            // Replies whose clientSeq is no longer pending are discarded. This covers sends
            // already emitted and sends dropped at a blackout.
            val p = pending[item.clientSeq] ?: continue
            // Only the first reply for a send counts, so a duplicate reply never changes t4 or the
            // match count.
            if (p.reply == null) {
                p.reply = item.reply
                p.t4Nanos = item.t4Nanos
                matched++
            }
        }
        return matched
    }

    private suspend fun emit(
        ctx: ProbeContext,
        out: ProducerScope<CsvRow>,
        session: SessionState,
        p: Pending,
        gen: Int,
    ) {
        val ts = TimestampFormat.format(ctx.clock.nowUtc())
        val reply = p.reply
        val t4 = p.t4Nanos
        if (reply != null && t4 != null) {
            val t1 = p.sentNanos / NANOS_PER_SECOND
            val t4s = t4 / NANOS_PER_SECOND
            // ow is the round trip minus the reflector's hold time (t3 - t2), in ms. With
            // t1=10.000, t2=10.020, t3=10.021 and t4=10.040 s: ow = (0.040 - 0.001) * 1000 = 39,
            // off = 20, s2c = 19. t1 and t4 come from the local monotonic clock, while t2 and t3
            // come from the reflector, so off and s2c include any offset between the two clocks.
            val ow = (t4s - t1 - (reply.t3 - reply.t2)) * MILLIS_PER_SECOND
            val off = (reply.t2 - t1) * MILLIS_PER_SECOND
            val s2c = (t4s - reply.t3) * MILLIS_PER_SECOND
            // A reply that yields a NaN or infinite value falls through and is emitted as a LOSS
            // row.
            if (ow.isFinite() && off.isFinite() && s2c.isFinite()) {
                out.send(RowBuilders.directional(ts, session.label, gen, ow, p.clientSeq, reply.reflectorSeq, off, s2c, reply.reflId))
                return
            }
        }
        out.send(RowBuilders.directionalLoss(ts, session.label, gen, p.clientSeq))
    }

    private fun sendOne(session: SessionState, clientSeq: Int, t1Nanos: Long, pending: MutableMap<Int, Pending>) {
        // The send is registered before transmitting. If the transmit fails, the send still
        // becomes a LOSS row once the drain window passes.
        pending[clientSeq] = Pending(clientSeq, t1Nanos)
        val dgram = DirectionalWire.encodeTest(session.sessionId, clientSeq, t1Nanos / NANOS_PER_SECOND, session.nonce)
        try {
            session.transport.send(session.pinnedIp, session.port, dgram)
        } catch (_: Exception) {
            // Send failures are ignored; the reply blackout drives recovery.
        }
    }

    private class Pending(
        val clientSeq: Int,
        val sentNanos: Long,
        var reply: DirectionalWire.Reply? = null,
        var t4Nanos: Long? = null,
    )

    /**
     * One established control session with its UDP transport and receiver.
     * A new one is created for every re-established session.
     */
    private class SessionState(
        val transport: DatagramTransport,
        val sessionId: Int,
        val nonce: ByteArray,
        val pinnedIp: String,
        val port: Int,
        val ip: String,
        val label: String,
    ) {
        /**
         * An unlimited channel means the receiver's trySend never drops a reply while the main
         * loop is busy.
         */
        val replies: Channel<ReplyItem> = Channel(Channel.UNLIMITED)
        val failed = AtomicBoolean(false)

        @Volatile
        var stopping = false

        // Set by startReceiver; teardownReceiver joins it.
        var receiverJob: Job? = null
    }

    private fun startReceiver(ctx: ProbeContext, out: ProducerScope<CsvRow>, st: SessionState) {
        // Store the launched job so teardownReceiver can join it. I/O dispatcher
        // because receiverLoop blocks on socket reads.
        st.receiverJob = out.launch(Dispatchers.IO) { receiverLoop(ctx, st) }
    }

    /**
     * One session's receive loop. Accepts 128-byte datagrams from the pinned IP
     * that decode to a reply carrying this session's id and nonce, and queues
     * them with their receive time. A receive error while not stopping marks
     * the session failed.
     */
    private fun receiverLoop(ctx: ProbeContext, st: SessionState) {
        // stopping is written by the main loop and read on the I/O thread, which is why it is
        // volatile.
        while (!st.stopping) {
            val dg = try {
                st.transport.receiveFrom(RECV_TIMEOUT_MS)
            } catch (_: SocketTimeoutException) {
                continue
            } catch (_: Exception) {
                // After stopping, a receive error is the expected result of close() unblocking
                // receiveFrom, so it only ends the loop.
                if (!st.stopping) {
                    st.failed.set(true)
                }
                return
            }
            if (dg.sourceIp != st.pinnedIp || dg.data.size != DirectionalWire.PACKET_SIZE) continue
            val reply = DirectionalWire.decodeReply(dg.data) ?: continue
            if (reply.sessionId != st.sessionId || !ctEqual(reply.nonce, st.nonce)) continue
            val t4 = ctx.clock.monotonicNanos()
            st.replies.trySend(ReplyItem(reply.clientSeq, reply, t4))
        }
    }

    /**
     * Stop this session's receiver: close the UDP socket (unblocks receiveFrom)
     * and join the receiver coroutine, bounded by RECEIVER_JOIN_TIMEOUT_MS.
     */
    private suspend fun teardownReceiver(st: SessionState) {
        // Set stopping before closing, so the receive error caused by close() is not recorded as a
        // session failure.
        st.stopping = true
        try {
            st.transport.close()
        } catch (_: Exception) {
        }
        st.receiverJob?.let { job ->
            withContext(NonCancellable) {
                // If the receiver does not finish within the timeout, teardown returns anyway.
                withTimeoutOrNull(RECEIVER_JOIN_TIMEOUT_MS) { job.join() }
            }
        }
    }

    // MARK: session establishment

    private var lastEstablishFailure: String = "handshake_failed"

    private class Resolved(val host: String, val port: Int, val ip: String)

    /**
     * Resolve the pool to IPv4 addresses, order the endpoints by connect latency
     * when there are several, and use the first that completes the handshake and
     * opens a datagram transport. Returns null if every endpoint is unresolvable
     * or fails; lastEstablishFailure records which.
     */
    private fun establishSession(ctx: ProbeContext): SessionState? {
        val resolved = ArrayList<Resolved>()
        for (spec in endpoints) {
            val (host, port) = parseEndpoint(spec) ?: continue
            val ip = resolveIPv4(ctx, host) ?: continue
            resolved.add(Resolved(host, port, ip))
        }
        if (resolved.isEmpty()) {
            lastEstablishFailure = "resolve_failed"
            return null
        }
        /**
         * Once anything resolves, a null return means every handshake or transport open failed.
         */
        lastEstablishFailure = "handshake_failed"

        /**
         * A single endpoint skips the connect-latency measurement.
         */
        val ordered = if (resolved.size > 1) {
            resolved.map { it to measureConnect(ctx, it.ip, it.port) }
                .sortedBy { it.second }
                .map { it.first }
        } else {
            resolved
        }

        for (r in ordered) {
            val hs = handshake(ctx, r.ip, r.port) ?: continue
            val transport = try {
                ctx.net.openDatagram()
            } catch (_: Exception) {
                continue
            }
            return SessionState(transport, hs.first, hs.second, r.ip, r.port, r.ip, "${r.host}:${r.port}")
        }
        return null
    }

    /** TCP HELLO→SESSION handshake; returns the session id and nonce. */
    private fun handshake(ctx: ProbeContext, ip: String, port: Int): Pair<Int, ByteArray>? {
        val socket = try {
            ctx.net.openTcp(ip, port, CONTROL_TIMEOUT_MS)
        } catch (_: Exception) {
            return null
        }
        return try {
            socket.send(DirectionalWire.encodeHello(Random.nextInt()))
            // The SESSION reply is read as exactly 16 bytes.
            val session = DirectionalWire.decodeSession(socket.recvExact(DirectionalWire.SESSION_SIZE))
                ?: return null
            session.sessionId to session.nonce
        } catch (_: Exception) {
            null
        } finally {
            try {
                socket.close()
            } catch (_: Exception) {
            }
        }
    }

    /** Bare TCP connect latency in ms; Double.MAX_VALUE on failure so reachable endpoints sort first. */
    private fun measureConnect(ctx: ProbeContext, ip: String, port: Int): Double {
        val start = ctx.clock.monotonicNanos()
        return try {
            ctx.net.connectTcp(ip, port, CONNECT_PROBE_TIMEOUT_MS)
            (ctx.clock.monotonicNanos() - start) / NANOS_PER_MILLI
        } catch (_: Exception) {
            // Unreachable endpoints still get a handshake attempt, after all reachable ones.
            Double.MAX_VALUE
        }
    }

    private fun resolveIPv4(ctx: ProbeContext, host: String): String? = try {
        // This picks the first address containing no ':', i.e. an IPv4 one, and returns null when
        // only IPv6 addresses resolve.
        ctx.net.resolve(host).firstOrNull { ':' !in it }
    } catch (_: Exception) {
        null
    }

    private fun sessionEventRow(ctx: ProbeContext, notes: String): CsvRow =
        RowBuilders.directionalSessionEvent(TimestampFormat.format(ctx.clock.nowUtc()), notes)

    // MARK: helpers

    private fun jittered(baseSeconds: Double): Double =
        baseSeconds * Random.nextDouble(1.0 - JITTER_FRAC, 1.0 + JITTER_FRAC)

    private fun parseEndpoint(raw: String): Pair<String, Int>? {
        val idx = raw.lastIndexOf(':')
        // "host" maps to DEFAULT_PORT, "dfw.reflector.example:5000" maps to
        // ("dfw.reflector.example", 5000), and ":5000", "" or "host:x" map to null.
        if (idx < 0) return if (raw.isNotEmpty()) raw to DEFAULT_PORT else null
        val host = raw.substring(0, idx)
        val port = raw.substring(idx + 1).toIntOrNull() ?: return null
        if (host.isEmpty()) return null
        return host to port
    }

    private fun ctEqual(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var acc = 0
        // acc stays zero only if every byte pair is equal. The loop always covers the whole array.
        for (i in a.indices) acc = acc or (a[i].toInt() xor b[i].toInt())
        return acc == 0
    }

    /**
     * The result is truncated: 1.3 s gives 1_300_000_000.
     */
    private fun sToNanos(sec: Double): Long = (sec * NANOS_PER_SECOND).toLong()

    companion object {
        /** Default seconds between steady test sends. */
        const val DEFAULT_INTERVAL: Double = 1.0

        private const val DEFAULT_PORT: Int = 5000

        /** Burst of BURST_SIZE sends roughly every BURST_PERIOD_S seconds. */
        private const val BURST_PERIOD_S: Double = 45.0
        private const val BURST_SIZE: Int = 30
        private const val BURST_GAP_MS: Long = 10

        /** A session counts as lost after no reply for this many seconds. */
        private const val BLACKOUT_S: Double = 15.0

        /** ±30 % send jitter. */
        private const val JITTER_FRAC: Double = 0.3

        /** Seconds a send waits for its reply before it is emitted. */
        private const val REPLY_DRAIN_S: Double = 5.0

        private const val TICK_MS: Long = 100
        private const val MILLIS_PER_SECOND: Double = 1000.0
        private const val NANOS_PER_SECOND: Double = 1_000_000_000.0

        private const val NANOS_PER_MILLI: Double = 1_000_000.0

        /** Re-establish backoff bounds. */
        private const val REESTABLISH_BACKOFF_MIN_S: Double = 1.0
        private const val REESTABLISH_BACKOFF_MAX_S: Double = 30.0

        /** Socket read poll so the receiver observes stop. */
        private const val RECV_TIMEOUT_MS: Int = 500

        /** Bounded wait for the receiver to join during teardown. */
        private const val RECEIVER_JOIN_TIMEOUT_MS: Long = 2000

        private const val CONTROL_TIMEOUT_MS: Int = 5000
        private const val CONNECT_PROBE_TIMEOUT_MS: Int = 3000
    }
}
