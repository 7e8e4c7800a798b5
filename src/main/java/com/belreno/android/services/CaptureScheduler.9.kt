package com.belreno.android.services

import android.util.Log
import com.belreno.android.detection.LiveState
import com.belreno.android.model.CaptureEvent
import com.belreno.android.model.CaptureMode
import com.belreno.android.model.CsvRow
import com.belreno.android.model.MarkerKind
import com.belreno.android.model.MarkerPayloads
import com.belreno.android.model.Methodology
import com.belreno.android.model.TimestampFormat
import com.belreno.android.model.WaveBudget
import com.belreno.android.probes.CachedOcaDiscovery
import com.belreno.android.probes.NetflixOcaProbe
import com.belreno.android.probes.OcaArms
import com.belreno.android.probes.Preflight
import com.belreno.android.probes.ProbeContext
import com.belreno.android.probes.RowBuilders
import com.belreno.android.probes.SpeedArm
import com.belreno.android.probes.ThroughputCalc
import com.belreno.android.probes.ThroughputProbe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class CaptureScheduler(
    private val mode: CaptureMode,
    private val captureId: String,
    private val appVersion: String,
    private val platform: String,
    /** Persists each appended row. */
    private val log: (CsvRow) -> Unit,
    private val state: LiveState,
    private val markers: MarkerSink,
    /** Failure backoff policy state. Fresh per scheduler and reachable for test. */
    val budget: WaveBudget = WaveBudget(),
    /**
     * Optional row observer. Fires once per emitted row AFTER `log`
     * persistence. The second param tells whether the row was fed to
     * [LiveState] (chart-eligible) rather than only observed; see
     * [LiveState.feed]. Failures in the observer are swallowed.
     */
    private val rowSink: ((CsvRow, Boolean) -> Unit)? = null,
    /**
     * Optional transient UI-status sink. Fires when the scheduler starts/stops a
     * long probe stage so the live banner can say what's in-flight. An empty
     * event with a null expiry clears it.
     */
    private val eventSink: ((CaptureEvent) -> Unit)? = null,
    /**
     * Optional speed-test span sink: receives `(true, startMs)` when a speed-test
     * block begins and `(false, endMs)` when it ends.
     */
    private val spanSink: ((Boolean, Long) -> Unit)? = null,
    /** OCA per-run config. `ocaArmStart` is the starting arm used when
     *  `ocaX4Enabled`; `workerHeaders` carry the worker auth as request
     *  headers for the worker speed probes. */
    private val ocaArmStart: Int = 1,
    private val ocaX4Enabled: Boolean = false,
    /** Cached OCA discovery. `null` disables the OCA run. */
    private val cachedOcaDiscovery: CachedOcaDiscovery? = null,
    private val workerHeaders: Map<String, String> = emptyMap(),
) {
    private companion object {
        private const val HEARTBEAT_MIN_DURATION_SEC = 900L
        private const val HEARTBEAT_SHORT_INTERVAL_SEC = 600L
        private const val HEARTBEAT_LONG_INTERVAL_SEC = 900L
        private const val HEARTBEAT_SHORT_DURATION_MAX_SEC = 3600L
    }

    /** Persists a marker ([MarkerKind]) with its suffix and JSON body. */
    fun interface MarkerSink {
        fun deliver(kind: MarkerKind, suffix: String, body: String)
    }

    /** Wall-clock ms [seconds] from now. */
    private fun expiryMs(seconds: Long): Long = System.currentTimeMillis() + seconds * 1000L

    /** Monotonic start (ns) of the capture. */
    private var startNanos: Long = 0L

    /** Bytes attributed to probe rows so far. */
    @Volatile
    private var totalDataBytes: Long = 0L

    /** Milliseconds elapsed since capture start (monotonic). */
    private fun elapsedMs(ctx: ProbeContext): Long = (ctx.clock.monotonicNanos() - startNanos) / 1_000_000L

    /**
     * Stays null until preflight completes. It decides heartbeat-0 success and the calibration
     * flag passed to [Methodology.stampCalModel].
     */
    private var preflight: Preflight.Result? = null
    private var heartbeatZeroSent = false

    /**
     * OCA slot counter and latency baseline. `ocaSlotK` is the OCA-slot index
     * (advances only when OCA runs) — see [OcaArms.armForSlot].
     *
     * `lastMainRttMs`: the edge's most recent latency; decides whether the link
     * counts as GEO when sizing the x4 stagger (`OcaArms.x4SettleSeconds`).
     */
    private var ocaSlotK: Int = 0
    private var lastMainRttMs: Double? = null
    private var ocaTestId: Int = 1000

    /**
     * The OCA block: discovery through [cachedOcaDiscovery], then the GET +
     * throughput via [NetflixOcaProbe]. Fully guarded: any failure other than
     * cancellation is logged and only degrades this slot, and the status event
     * is always cleared. Returns whether the probe attempted a fetch (true when
     * the block failed with an exception).
     */
    internal suspend fun runOca(ctx: ProbeContext): Boolean {
        // With no discovery this returns before touching the slot counter, the test id or the
        // banner.
        val discovery = cachedOcaDiscovery ?: return false
        // With x4 off the arm is always 1, which also forces a zero stagger.
        val arm = if (ocaX4Enabled) OcaArms.armForSlot(ocaArmStart, ocaSlotK) else 1
        // Advances before the probe runs, so a failed or cancelled run still moves the next run to
        // the following arm.
        ocaSlotK += 1 // advance the slot index on every run
        emitEvent(
            CaptureEvent(
                "Discovering Netflix OCA…", "network",
                CaptureEvent.Priority.PERSISTENT,
                expiryMs(30L),
            ),
        )

        // Multi-arm runs stagger their targets by a settle delay sized by
        // whether the link is GEO; single-arm runs don't stagger.
        val stagger = if (arm > 1) OcaArms.x4SettleSeconds(ThroughputCalc.isGeo(lastMainRttMs ?: 0.0)) else 0.0
        // Each run takes its own id (1000, 1001, …), and failed runs consume one too, so ids are
        // never reused within a scheduler.
        val runTestId = ocaTestId
        ocaTestId += 1
        return try {
            val outcome = NetflixOcaProbe(discovery, lastMainRttMs, arm, runTestId, stagger).run(ctx)
            outcome.rows.forEach {
                emit(it)
                recordBytes(it.notes)
            }
            // A run that actually loaded pays the stagger tail.
            if (outcome.loaded && stagger > 0.0) delay((stagger * 1000).toLong())
            outcome.attempted
        } catch (ce: CancellationException) {
            // kotlinx.coroutines cancellation is this type on the JVM. Rethrowing it keeps the
            // catch-all below from turning a cancelled capture into a "degraded" slot that carries
            // on.
            throw ce
        } catch (e: Exception) {
            // Degrade the slot, never propagate.
            Log.w("CaptureScheduler", "OCA failed (degraded)", e)
            // A failure counts as an attempted fetch.
            true
        } finally {
            // Sits in finally so the banner is cleared on success, failure and cancellation alike.
            // An empty text with a null expiry is the clear signal.
            emitEvent(CaptureEvent("", null, CaptureEvent.Priority.PERSISTENT, null))
        }
    }

    /**
     * One-shot heartbeat-0 marker. Carries the preflight reachability, RTT and
     * GEO flag, the first successful `throughput_down` reading of [slotRows] as
     * the gauge, and the trusted upload rate. Success needs both a preflight
     * and a positive gauge reading. Delivered as [MarkerKind.HEARTBEAT] with
     * suffix "0".
     */
    private fun maybeEmitHeartbeatZero(
        ctx: ProbeContext,
        slotRows: List<CsvRow>,
        trustedUpMbps: Double?,
    ) {
        if (heartbeatZeroSent) return
        // Set before the payload is built or delivered, so a throw below still leaves heartbeat 0
        // sent and it is never retried.
        heartbeatZeroSent = true
        val pre = preflight
        // Error rows are skipped, and a zero or unparsable rate yields no gauge, which makes the
        // marker report failure.
        val gaugeDown = slotRows
            .firstOrNull { it.measurementType == "throughput_down" && !it.notes.startsWith("error") }
            ?.throughputMbps?.toDoubleOrNull()?.takeIf { it > 0 }
        val body = MarkerPayloads.heartbeatZero(
            captureId = captureId,
            now = nowSeconds(ctx),
            appVersion = appVersion,
            platform = platform,
            success = pre != null && gaugeDown != null,
            msSinceStart = elapsedMs(ctx) / 1000,
            pingSamples = state.snapshot().pingSamples,
            edgeReachable = pre?.workerReachable ?: false,
            edgeRttMs = pre?.rttMs,
            isGeo = pre?.isGeo,
            gaugeDown, trustedUpMbps,
        )
        // Suffix "0" never collides with the periodic heartbeats, whose indexes start at 1.
        markers.deliver(MarkerKind.HEARTBEAT, "0", body)
    }


    /**
     * Periodic live-metrics heartbeats. Non-continuous captures under 15 min
     * skip them entirely; captures of up to 1 h beat every 600 s, longer and
     * continuous captures every 900 s. Each tick snapshots [state] and is
     * persisted as a marker ([MarkerKind.HEARTBEAT]) via [markers].
     *
     * Runs forever until the calling coroutine is cancelled.
     */
    internal suspend fun runHeartbeats(ctx: ProbeContext) {
        val durationSec = mode.durationSeconds
        // Continuous mode ignores the duration. For a 600 s capture no heartbeats are sent. For
        // 900 s or 3600 s they come every 600 s, and for 7200 s every 900 s.
        if (mode != CaptureMode.CONTINUOUS && durationSec < HEARTBEAT_MIN_DURATION_SEC) return
        val intervalSec =
            if (mode != CaptureMode.CONTINUOUS && durationSec <= HEARTBEAT_SHORT_DURATION_MAX_SEC) {
                HEARTBEAT_SHORT_INTERVAL_SEC
            } else {
                HEARTBEAT_LONG_INTERVAL_SEC
            }
        var index = 1
        while (true) {
            // The first heartbeat fires one full interval after start. A cancelled delay throws
            // here, and that is the only way out of the loop.
            delay(intervalSec * 1000L)
            val snap = state.snapshot()
            val body = MarkerPayloads.heartbeat(
                captureId = captureId,
                now = nowSeconds(ctx),
                index = index,
                appVersion = appVersion,
                platform = platform,
                msSinceStart = elapsedMs(ctx) / 1000,
                pingSamples = snap.pingSamples,
                edgeReachable = true,
                downMbps = snap.downMbps,
                upMbps = snap.upMbps,
                latestPingMs = snap.latestRttMs,
            )
            markers.deliver(MarkerKind.HEARTBEAT, index.toString(), body)
            index++
        }
    }

    /** Throughput probe against the speed-test worker at [base]. */
    private fun workerProbe(base: String, arm: SpeedArm) =
        ThroughputProbe(
            host = "speedtest-worker.example",
            downloadURL = "$base/speed-test/download?bytes={size}",
            uploadURL = "$base/speed-test/upload",
            provider = "worker",
            role = "main",
            arm = arm,
            customHeaders = workerHeaders,
        )

    /** Append a row + mirror it into [LiveState] (fed when [feed], otherwise
     * only observed) + the row observer [rowSink]. The 2nd param tracks chart
     * eligibility; see [rowSink] kdoc + [LiveState.feed].
     *
     * Every row is stamped with its calibration model via
     * [Methodology.stampCalModel] before it is persisted. */
    internal fun emit(row: CsvRow, feed: Boolean = true) {
        // Persistence runs first, so [rowSink] only ever sees rows already logged. Rows emitted
        // before [preflight] is set are stamped with `false`.
        log(Methodology.stampCalModel(row, preflight != null))
        if (feed) state.feed(row) else state.observe(row)
        // Observer failures are dropped so a broken sink cannot stop the capture.
        rowSink?.let { runCatching { it(row, feed) } }
    }

    /** Publish a transient status event. No-op when no [eventSink] is wired;
     * sink failures are swallowed. */
    private fun emitEvent(event: CaptureEvent) {
        eventSink?.let { runCatching { it(event) } }
    }

    /**
     * Report the start (`isStart = true`) or end of a speed-test block with the
     * current wall-clock time. Guarded no-op when [spanSink] is null - same
     * shape as [emitEvent].
     */
    private fun emitSpeedTestSpan(isStart: Boolean, ctx: ProbeContext) {
        // Uses wall-clock epoch ms, not the monotonic clock, so span bounds line up with row
        // timestamps.
        spanSink?.let { runCatching { it(isStart, ctx.clock.nowUtc().toEpochMilli()) } }
    }

    /** Append a pre-built note row. */
    fun logNote(timestamp: String, text: String) = log(RowBuilders.note(timestamp, text))

    /** Append a pre-built event row straight to [log]. */
    fun logEvent(row: CsvRow) {
        // Bypasses calibration stamping, [LiveState] and [rowSink].
        log(row)
    }

    /**
     * Counts the bytes from a row's notes (the `Bytes: ... down ... up` shape
     * parsed by [WaveBudget.parseBytesNote]) into [budget] and, when positive,
     * into the running total.
     */
    private fun recordBytes(notes: String) {
        val bytes = WaveBudget.parseBytesNote(notes)
        budget.record(bytes)
        // Zero and negative parses still reach [budget]. Only positive counts raise the total.
        if (bytes > 0L) totalDataBytes += bytes
    }

    /** Bytes attributed so far. */
    fun totalBytesSpent(): Long = totalDataBytes

    /** Sleep until the monotonic instant [targetNanos]; returns at once if it
     * has already passed. */
    private suspend fun delayUntil(ctx: ProbeContext, targetNanos: Long) {
        // Integer division truncates, so a gap under 1 ms (e.g. 999_999 ns) gives 0 and no delay.
        val gapMs = (targetNanos - ctx.clock.monotonicNanos()) / 1_000_000L
        if (gapMs > 0) delay(gapMs)
    }

    /** Wall-clock now, formatted for rows. */
    internal fun now(ctx: ProbeContext): String = TimestampFormat.format(ctx.clock.nowUtc())

    /** Wall-clock now at seconds precision, for marker payloads. */
    private fun nowSeconds(ctx: ProbeContext): String =
        TimestampFormat.formatSeconds(ctx.clock.nowUtc())
}
