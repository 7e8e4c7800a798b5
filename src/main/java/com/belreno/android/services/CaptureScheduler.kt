package com.belreno.android.services

import android.os.SystemClock
import android.util.Log
import com.belreno.android.detection.GatewayLiveness
import com.belreno.android.detection.LiveState
import com.belreno.android.model.CaptureEvent
import com.belreno.android.model.CaptureMode
import com.belreno.android.model.CaptureSchedule
import com.belreno.android.model.CsvRow
import com.belreno.android.model.DiagnosticAction
import com.belreno.android.model.HeavyExtras
import com.belreno.android.model.HostedVideoSlotKind
import com.belreno.android.model.LightningProgress
import com.belreno.android.model.MarkerKind
import com.belreno.android.model.MarkerPayloads
import com.belreno.android.model.Methodology
import com.belreno.android.model.MobileSchedule
import com.belreno.android.model.ModeAgenda
import com.belreno.android.model.ScheduledTask
import com.belreno.android.model.Targets
import com.belreno.android.model.TimestampFormat
import com.belreno.android.model.WaveBudget
import com.belreno.android.model.displayMbps
import com.belreno.android.model.formatSpeedMbps
import com.belreno.android.probes.CachedOcaDiscovery
import com.belreno.android.probes.ContinuousProbe
import com.belreno.android.probes.DirectionalProbe
import com.belreno.android.probes.DnsTimingProbe
import com.belreno.android.probes.HostedVideoContent
import com.belreno.android.probes.HostedVideoContext
import com.belreno.android.probes.HostedVideoPack
import com.belreno.android.probes.HostedVideoPhase
import com.belreno.android.probes.HostedVideoSchedule
import com.belreno.android.probes.HostedVideoSlotLedger
import com.belreno.android.probes.HostedVideoSource
import com.belreno.android.probes.HttpHeadProbe
import com.belreno.android.probes.NetflixOcaProbe
import com.belreno.android.probes.OcaArms
import com.belreno.android.probes.OcaDiscovery
import com.belreno.android.probes.OneShotProbe
import com.belreno.android.probes.PingProbe
import com.belreno.android.probes.Preflight
import com.belreno.android.probes.ProbeContext
import com.belreno.android.probes.QuicProbe
import com.belreno.android.probes.RowBuilders
import com.belreno.android.probes.SpeedArm
import com.belreno.android.probes.SpeedArmPlan
import com.belreno.android.probes.SpeedBackendTracker
import com.belreno.android.probes.SpeedTestSlots
import com.belreno.android.probes.TcpConnectProbe
import com.belreno.android.probes.ThroughputCalc
import com.belreno.android.probes.ThroughputProbe
import com.belreno.android.probes.UdpDnsProbe
import com.belreno.android.probes.WifiSignalProbe
import com.belreno.android.probes.WifiSignalSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal class CaptureScheduler(
    private val mode: CaptureMode,
    private val noLimit: Boolean = false,
    private val captureId: String,
    private val appVersion: String,
    private val platform: String,
    internal val gateway: String?,
    internal val wifiSource: WifiSignalSource?,
    /** Closest-OCA discovery. Null means no cached discovery is built. */
    private val ocaDiscovery: OcaDiscovery?,
    /** Persists each appended row. */
    private val log: (row: CsvRow) -> Unit,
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
    /** Sent as the `X-HMW-Install` header on worker calls; null omits the header. */
    private val installId: String? = null,
    // The per-run speed-arm plan, supplied by the owner.
    private val armPlan: suspend () -> SpeedArmPlan = { SpeedArmPlan.TCP_ONLY },
    /** OCA per-run config. `ocaArmStart` is the starting arm used when
     *  `ocaX4Enabled`. */
    private val ocaArmStart: Int = 1,
    private val ocaX4Enabled: Boolean = true,
    private val isFlight: Boolean = false,
    /**
     * Whether CONTINUOUS runs use the heavy diagnostic cycle (until it is
     * capped).
     */
    private val heavy: Boolean = false,
    private val heavyPause: () -> String? = { null },
    // The hosted-video player, if any.
    private val hostedVideo: HostedVideoRunner? = null,
    private val hostedVideoKill: suspend () -> Boolean = { false },
    private val hostedVideoContent: (HostedVideoContext) -> HostedVideoContent = { ctx ->
        HostedVideoContent(HostedVideoPack.DEFAULT, HostedVideoSource.DEFAULT, ctx, { null }, {})
    },
    private val plannedSink: ((Long) -> Unit)? = null,
    /**
     * Optional in-memory display sink. When supplied, each updated
     * [LightningProgress] is handed to this callback. It's display-only:
     * ignored entirely when [stripOn] is false.
     */
    private val progressSink: ((LightningProgress) -> Unit)? = null,
) {

    /** Persists a marker ([MarkerKind]) with its suffix and JSON body. */
    fun interface MarkerSink {
        fun deliver(kind: MarkerKind, suffix: String, body: String)
    }

    /**
     * Set while running [CaptureMode.LIGHTNING] only (null elsewhere): the
     * reason the agenda stopped early.
     */
    @Volatile
    var agendaStopReason: String? = null
        private set
    private var heartbeatZeroSent = false
    /**
     * CONTINUOUS only: set once the heavy diagnostics have been capped, so
     * the run drops to the balanced cycle.
     */
    @Volatile
    var heavyCapped: Boolean = false
        private set
    private var heavyTestStarted = false
    /** Set once a phase reports the player as disabled; later runs are skipped. */
    private var hostedVideoDisabled = false
    /** Hosted video runs started; runs handed back by the ledger are subtracted again. */
    private var hostedVideoRuns = 0
    /**
     * This is set after a task returns normally, except for hosted video and an OCA run that
     * reports false.
     */
    private var lastBulkReturnS: Double? = null
    private var lastUploadUntrusted = false
    private var lastVideoReturnS: Double? = null
    /** Progress model derived for the display sink; null until the first event. */
    private var lightningProgress: LightningProgress? = null
    /**
     * OCA slot counter and latency baseline. `ocaSlotK` is the OCA-slot index
     * (advances on every OCA slot with a discovery, run or skipped late) — see [OcaArms.armForSlot].
     *
     * `lastMainRttMs`: the edge's most recent latency, seeded from the preflight
     * round-trip time; decides whether the link counts as GEO when sizing the x4
     * stagger (`OcaArms.x4SettleSeconds`).
     */
    private var ocaSlotK: Int = 0
    private var lastMainRttMs: Double? = null
    private var ocaTestId: Int = 1000
    // Volatile so the ping loop sees a planned end written from another thread.
    /** True when the capture ends as planned rather than being stopped. */
    @Volatile
    internal var plannedEnd = false
    @Volatile
    var plannedEndReason: String? = null
        internal set
    /**
     * Stays null until preflight completes. It decides heartbeat-0 success and the calibration
     * flag passed to [Methodology.stampCalModel].
     * Stays null when the preflight probe threw or gave no result.
     */
    private var preflight: Preflight.Result? = null
    private var speedTestWaveNum = 0
    /**
     * Monotonic start (ns) of the capture: the run-start anchor in nanos that slot start times
     * are offset from.
     */
    private var startNanos = 0L
    /** Bytes attributed to probe rows so far. */
    @Volatile
    var totalDataBytes: Long = 0L
        private set

    private val slots = SpeedTestSlots()
    // Null when no OcaDiscovery was supplied.
    // The OCA discovery memo; whether it holds a target decides the lead time an OCA slot needs.
    private val cachedOcaDiscovery = ocaDiscovery?.let(::CachedOcaDiscovery)
    private val heavyExtras = HeavyExtras()
    // This is null unless heavy is set, whatever note the extras hold.
    val heavyExtrasNote: String? get() = if (heavy) heavyExtras.note else null
    // Built once on first use; a failing content provider falls back to the compiled default.
    // Kept as a Lazy handle so the agenda can ask isInitialized() without creating the content.
    private val hostedVideoLatch: Lazy<HostedVideoContent> = lazy(LazyThreadSafetyMode.NONE) {
        val context = HostedVideoContext.of(isFlight)
        runCatching { hostedVideoContent(context) }.getOrElse { e ->
            Log.w(TAG, "hv: content provider failed; compiled default", e)
            HostedVideoContent(HostedVideoPack.DEFAULT, HostedVideoSource.DEFAULT, context, { null }, {})
        }
    }
    private val hostedVideoLatched: HostedVideoContent by hostedVideoLatch
    // The progress strip is on only for agenda-driven modes that were given a progress sink.
    /**
     * Display-only toggle for the progress strip; gates all the progress
     * bookkeeping below.
     */
    private val stripOn = mode.isAgendaDriven() && progressSink != null
    // `workerHeaders` carry the worker auth as request headers for the worker speed probes.
    private val workerHeaders: Map<String, String> =
        installId?.let { mapOf("X-HMW-Install" to it) } ?: emptyMap()
    private val workerTcpProbe = workerProbe(Targets.SPEED_TCP_BASE, SpeedArm.TCP)
    private val workerQuicProbe = workerProbe(Targets.SPEED_QUIC_BASE, SpeedArm.QUIC)
    private val cfFallbackProbe = ThroughputProbe(backend = "cloudflare", sampleCdn = "main")
    // The shared backend tracker; the preflight blocks it when the worker is unreachable.
    private val backendTracker = SpeedBackendTracker()
    // The pre-flight latency probe.
    private val preflightProbe = Preflight(workerHeaders = workerHeaders)
    // The Akamai bulk probe.
    private val akamaiProbe = ThroughputProbe(
        "akamai", "https://dash.akamaized.net/akamai/dlm/100MB.bin", null, "akamai",
    )
    private val throughputState = mutableMapOf<String, ThroughputProbe.SizeState>()

    suspend fun run(ctx: ProbeContext): String {
        // This is a monotonic start point, unaffected by wall-clock changes.
        startNanos = ctx.clock.monotonicNanos()
        // Outer stop: the agenda watchdog, the mode's own duration, or the global cap unless unlimited.
        val limit = when {
            // Checked first, so agenda-driven modes always get the 150 s watchdog, even when
            // noLimit is set or the mode has its own duration.
            mode.isAgendaDriven() -> 150_000L to "watchdog"
            // A set duration outranks noLimit. For example, durationSeconds = 30 stops the capture
            // after 30_000 ms.
            mode.durationSeconds > 0L -> mode.durationSeconds * 1000L to "duration"
            // noLimit only removes the 24 h cap (86_400_000 ms). A mode with neither an agenda nor
            // a duration then runs until cancelled from outside.
            noLimit -> null
            else -> 86_400_000L to "max_duration"
        }
        // The hosted-video runner serves this capture alone, so its player thread ends with it.
        return try {
            run(ctx, limit)
        } finally {
            hostedVideo?.quit()
        }
    }

    // runDiagnosticLoop never returns on its own, so joinAll only completes once this scope is
    // cancelled, for example by the timeout in run, or once a LIGHTNING timeline has ended.
    internal suspend fun runProbes(ctx: ProbeContext): String = coroutineScope {
        // With no gateway there is no ping loop, and with no Wi-Fi source no signal loop;
        // listOfNotNull drops them.
        val loops = listOfNotNull(
            gateway?.let { gw -> launch { runGatewayPing(ctx, gw) } },
            launch { runDirectional(ctx) },
            launch { runDiagnosticLoop(ctx) },
            launch { runQuicLoop(ctx) },
            launch { runHeartbeats(ctx) },
            wifiSource?.let { source -> launch { runContinuous(ctx, WifiSignalProbe(source)) } },
            launch { runContinuous(ctx, UdpDnsProbe()) },
        )
        // Only a LIGHTNING timeline returns a stop reason; its end is the end of the capture.
        if (runTimeline(ctx) != null) loops.forEach { it.cancel() }
        loops.joinAll()
        // A planned end outranks an agenda stop; "done" is used only when neither was set.
        plannedEndReason ?: agendaStopReason ?: "done"
    }

    internal suspend fun runContinuous(ctx: ProbeContext, probe: ContinuousProbe) {
        runContinuous(probe.rows(ctx))
    }

    internal suspend fun runGatewayPing(ctx: ProbeContext, gw: String) {
        var pings = 0
        var losses = 0
        var stopped = false
        // The stop flag is set after a row is logged, and takeWhile checks it on the next row. So
        // the row that first sees plannedEnd is still logged, and the one after it is dropped and
        // ends collection.
        PingProbe(listOf(gw)).rows(ctx)
            .takeWhile { !stopped }
            .collect { row ->
                emit(row)
                pings++
                if (row.lossBool == "1") losses++
                stopped = plannedEnd
                // A full check window with no reply at all means the gateway drops ICMP: the
                // loop stops after one gateway_disabled row.
                if (GatewayLiveness.shouldDisable(pings, pings - losses)) {
                    emit(RowBuilders.gatewayDisabled(now(ctx), gw, pings))
                    stopped = true
                }
            }
    }

    internal suspend fun runDirectional(ctx: ProbeContext) {
        runContinuous(DirectionalProbe().rows(ctx))
    }

    // Runs the TCP / HTTP HEAD / DNS diagnostics once per TCP cadence, forever.
    internal suspend fun runDiagnosticLoop(ctx: ProbeContext) {
        val tcpProbe = TcpConnectProbe()
        val headProbe = HttpHeadProbe()
        val dnsProbe = DnsTimingProbe()
        while (true) {
            // The delay comes first, so the first round starts one TCP cadence after the loop
            // begins.
            delay(CaptureSchedule.Cadence.TCP)
            // This waits for all three probes before the next delay, so rounds never overlap. A
            // slow probe stretches the period to the cadence plus the slowest probe.
            coroutineScope {
                launch { fireDiagnosticProbes(ctx, tcpProbe, headProbe) }
                launch { fireOneShot(ctx, dnsProbe) }
            }
        }
    }

    // Runs the probes; with a deadline, stops them once it passes and returns the reason for the planned end.
    private suspend fun run(ctx: ProbeContext, deadline: Pair<Long, String>?): String = coroutineScope {
        val probes = async { runProbes(ctx) }
        if (deadline == null) return@coroutineScope probes.await()
        // withTimeoutOrNull counts deadline.first in milliseconds; runProbes yields a non-null
        // String, so null here means only that the deadline passed.
        val agendaReason = withTimeoutOrNull(deadline.first) { probes.await() }
        if (agendaReason != null) return@coroutineScope agendaReason
        // A stop reason already set on the agenda wins over the deadline's own reason.
        val reason = agendaStopReason ?: deadline.second
        plannedEndReason = reason
        // Both flags are set before cancelling, so they are already in place while the probes
        // unwind.
        plannedEnd = true
        probes.cancelAndJoin()
        reason
    }

    private suspend fun runContinuous(rows: Flow<CsvRow>) {
        rows.collect { row -> emit(row) }
    }

    // Fires the TCP and HTTP one-shot probes side by side and waits for both.
    private suspend fun fireDiagnosticProbes(ctx: ProbeContext, tcp: TcpConnectProbe, http: HttpHeadProbe) =
        coroutineScope {
            // If either probe throws, coroutineScope cancels the other and rethrows.
            launch { fireOneShot(ctx, tcp) }
            launch { fireOneShot(ctx, http) }
        }

    //region QUIC loop

    suspend fun runQuicLoop(ctx: ProbeContext) {
        val probe = QuicProbe()
        val cadence = CaptureSchedule.Cadence.QUIC.inWholeNanoseconds
        // The first deadline is the current time, so the first QUIC probe fires straight away;
        // later ones follow the cadence.
        var deadline = ctx.clock.monotonicNanos()
        delayUntil(ctx, deadline)
        fireOneShot(ctx, probe)

        // Skipped-tick semantics: catch up to the next future deadline.
        while (true) {
            deadline = CaptureSchedule.nextDeadline(deadline, cadence, ctx.clock.monotonicNanos())
            delayUntil(ctx, deadline)
            fireOneShot(ctx, probe)
        }
    }

    /**
     * Runs a **diagnostic** one-shot probe in its own try/catch: a failure is
     * logged and its rows are skipped, never crashing the run.
     */
    suspend fun fireOneShot(ctx: ProbeContext, probe: OneShotProbe) {
        try {
            probe.measure(ctx).forEach { emit(it) }
        } catch (e: CancellationException) {
            throw e // structured concurrency: never swallow cancellation
        } catch (e: Exception) {
            Log.w(TAG, "diagnostic probe ${probe.type} failed (degraded)", e)
        }
    }

    //endregion

    //region Timeline

    /**
     * Runs the timeline for the active mode. Returns the agenda stop reason
     * once a [CaptureMode.LIGHTNING] run has finished (null otherwise).
     */
    suspend fun runTimeline(ctx: ProbeContext): String? {
        progress(ctx, LightningProgress.Event.Start(LightningProgress.Id.STARTUP))
        runPreflight(ctx)
        // If preflight is still null after runPreflight, STARTUP is closed as failed (INTERRUPTED)
        // instead of finished.
        progress(
            ctx, if (preflight != null) {
                LightningProgress.Event.Finish(
                    LightningProgress.Id.STARTUP,
                    LightningProgress.Result(rttMs = preflight?.rttMs),
                )
            } else LightningProgress.Event.Fail(
                LightningProgress.Id.STARTUP,
                LightningProgress.Reason.INTERRUPTED,
            ),
        )
        when (mode) {
            // Only LIGHTNING returns its stop reason. STANDARD and EXTENDED fall through to null,
            // and CONTINUOUS only leaves its loop by cancellation or an exception.
            CaptureMode.LIGHTNING -> return runLightning(ctx)
            CaptureMode.STANDARD -> runAgenda(
                ctx,
                ModeAgenda.standard(mode.durationSeconds),
                listEndS = mode.durationSeconds,
            )
            CaptureMode.EXTENDED -> runTaskList(
                ctx,
                CaptureSchedule.BALANCED_CYCLE,
                startNanos,
                listEndS = CaptureSchedule.CYCLE_SECONDS,
            )
            CaptureMode.CONTINUOUS -> {
                // Geometric cycle alignment: base deadlines are
                // startNanos + n × 30 min, so scheduling jitter never lets
                // cycles drift later (skipped-cycle semantics).
                var cycleBase = startNanos
                var cycleIndex = 0
                while (true) {
                    // From the 12th cycle on, drop heavies for the rest of
                    // the run.
                    if (heavy && cycleIndex == CaptureSchedule.HEAVY_MAX_CYCLES) {
                        heavyCapped = true
                        emit(RowBuilders.heavyEvent(now(ctx), "cap"), false)
                    }
                    val tasks = if (heavy && !heavyCapped) {
                        CaptureSchedule.HEAVY_CYCLE
                    } else {
                        CaptureSchedule.BALANCED_CYCLE
                    }
                    // listEndS = 1800 matches the 30-minute cycle length used for cycleBase.
                    runTaskList(ctx, tasks, cycleBase, listEndS = CaptureSchedule.CYCLE_SECONDS)
                    // The next base advances from the previous base, not from now: 1800 s × 1e9 =
                    // 1.8e12 ns per cycle.
                    cycleBase += CaptureSchedule.CYCLE_SECONDS * 1_000_000_000L
                    cycleIndex++
                    delayUntil(ctx, cycleBase)
                }
            }
        }
        return null
    }

    /**
     * Lightning Mode's timeline: runs the lightning agenda, then shows the
     * DONE stop (displayed no later than 150 s) and waits until its start.
     *
     * Returns the early-stop reason, or null.
     */
    suspend fun runLightning(ctx: ProbeContext): String? {
        val agenda = ModeAgenda.lightning()
        runAgenda(ctx, agenda, listEndS = 150L)
        // This is set before the DONE wait, so readers of the volatile field see the reason while
        // the wait is still running.
        agendaStopReason = agenda.getStopReason()

        // DONE starts 10 s after the later heavy return, or 10 s after now if neither is set. For
        // example, a bulk return at 120.4 s and a video return at 131.2 s give 141.2 s.
        val doneStartS = (lastHeavyReturnS ?: (elapsedMs(ctx) / 1_000.0)) + 10.0
        // Only the displayed start is capped at 150 s. A heavy return at 145 s shows DONE at 150
        // s, but the wait below still runs to 155 s.
        progress(ctx, LightningProgress.Event.Start(LightningProgress.Id.DONE, untilS = minOf(doneStartS, MobileSchedule.LIGHTNING_WATCHDOG_S)))

        // Wait until the DONE stop's start time.
        val deadlineNanos = startNanos + (doneStartS * 1_000_000_000.0).toLong()
        // The deadline uses the uncapped doneStartS, so the run may outlast the 150 s shown on the
        // strip.
        delayUntil(ctx, deadlineNanos)
        progress(ctx, LightningProgress.Event.Finish(LightningProgress.Id.DONE))
        return agenda.getStopReason()
    }

    //endregion

    //region Progress

    /**
     * Display-only: applies a [LightningProgress.Event] boundary to the
     * derived [LightningProgress] model and hands it to the display sink. A
     * contained failure here must never break the capture.
     */
    private fun progress(ctx: ProbeContext, event: LightningProgress.Event) {
        // With no sink or the strip off, no progress model is built and lightningProgress stays
        // null.
        val sink = progressSink ?: return
        if (!stripOn) return
        try {
            val elapsedMs = elapsedMs(ctx)
            val atS = elapsedMs / 1_000.0
            val base = lightningProgress
                ?: LightningProgress(originRealtimeMs = SystemClock.elapsedRealtime() - elapsedMs)
            val updated = base.apply(atS, event)
            lightningProgress = updated

            sink(updated)
        } catch (t: Throwable) {
            Log.w(TAG, "lightning progress failed (display only)", t)
        }
    }

    //endregion

    //region Active-stop helpers

    /** The stop currently holding the strip open, or null once closed. */
    private val activeStop: LightningProgress.Id?
        get() = lightningProgress?.stops?.firstOrNull { it.status == LightningProgress.Status.ACTIVE }?.id

    /**
     * Closes the active stop as failed, for run-ending paths.
     */
    private fun progressCloseOut(ctx: ProbeContext) {
        // Nothing happens when no stop is ACTIVE, including when progress was never started.
        val stop = activeStop ?: return
        // Video stalls; everything else is interrupted.
        val reason = if (stop == LightningProgress.Id.VIDEO) {
            LightningProgress.Reason.STALLED
        } else {
            LightningProgress.Reason.INTERRUPTED
        }
        progress(ctx, LightningProgress.Event.Fail(stop, reason))
    }

    /** Reports a quiet gap lasting until [startAtS], if it is longer than 50 ms. */
    private fun progressGap(ctx: ProbeContext, startAtS: Double) {
        if (!stripOn) return
        val nowS = elapsedMs(ctx) / 1_000.0
        val gap = startAtS - nowS
        // 0.05 s is the 50 ms threshold; shorter or negative gaps are not reported.
        if (gap > 0.05) {
            progress(ctx, LightningProgress.Event.QuietGap(gap))
        }
    }

    /** The later of the last bulk and video return times, or null if neither is set. */
    private val lastHeavyReturnS: Double?
        get() = listOfNotNull(lastBulkReturnS, lastVideoReturnS).maxOrNull()

    //endregion

    suspend fun runAgenda(ctx: ProbeContext, agenda: ModeAgenda, listEndS: Long) {
        // A 10 s grace past the agenda's video end, e.g. 120.0 becomes 130.0.
        val videoEndBy = agenda.videoEndByS + 10.0
        try {
            while (true) {
                // Checking isInitialized keeps this from creating the latched content; the run
                // length is recomputed only once something else has created it.
                if (hostedVideoLatch.isInitialized()) {
                    agenda.videoRunS = HostedVideoSchedule.runSeconds(
                        listOf(HostedVideoPhase.FORCED),
                        hostedVideoLatched.pack.fS.toDouble(),
                    )
                }
                // Elapsed time goes in as seconds, e.g. 2500 ms gives 2.5.
                val step = agenda.next(elapsedMs(ctx) / 1000.0, lastHeavyReturnS, true)
                when (step) {
                    is ModeAgenda.Step.Video -> {
                        // Snapshot of the run counter, compared after the video call returns.
                        val runsBefore = hostedVideoRuns
                        val played = runHostedVideo(
                            ctx,
                            ScheduledTask(0, DiagnosticAction.HOSTED_VIDEO),
                            videoEndBy,
                            step.slot,
                        )
                        // The return time moves only when the run counter grew during this call,
                        // so a call that made no run keeps the earlier return time.
                        if (hostedVideoRuns > runsBefore) lastVideoReturnS = elapsedMs(ctx) / 1000.0
                        agenda.videoReturned(played)
                    }
                    is ModeAgenda.Step.Bulk -> {
                        val task = agenda.slots[step.index]
                        val mustEndByS = MobileSchedule.mustEndByS(agenda.slots, step.index, listEndS)
                        runBulkSlot(ctx, task, mustEndByS.toDouble())
                    }
                    is ModeAgenda.Step.Substitute -> {
                        // The video can't play now: fail it if it is still
                        // pending and run the substitute diagnostic in its place.
                        if (agenda.getPendingVideoSlot() != null) {
                            progress(ctx, LightningProgress.Event.Fail(LightningProgress.Id.VIDEO, LightningProgress.Reason.LATE))
                        }
                        progress(ctx, LightningProgress.Event.Reveal(LightningProgress.Id.AKAMAI))
                        val task = ScheduledTask(0, CaptureSchedule.LIGHTNING_SUBSTITUTE)
                        // The substitute runs with no end-by deadline.
                        runBulkSlot(ctx, task, null)
                    }
                    is ModeAgenda.Step.Wait -> delayUntil(ctx, startNanos + (step.untilS * 1e9).toLong())
                    is ModeAgenda.Step.Late -> {
                        if (CaptureSchedule.LIGHTNING_SUBSTITUTE in step.actions) {
                            progress(ctx, LightningProgress.Event.Reveal(LightningProgress.Id.AKAMAI))
                        }
                        progress(ctx, LightningProgress.Event.Late)
                        step.actions.forEach { writeSlotLate(ctx, it) }
                    }
                    is ModeAgenda.Step.Done -> {
                        step.unplayedVideo?.let {
                            writeUnplayedVideo(ctx, it.slot, it.reason)
                            // Fail the video's progress row when the reason maps to one.
                            LightningProgress.Reason.of(it.reason)?.let { reason ->
                                progress(ctx, LightningProgress.Event.Fail(LightningProgress.Id.VIDEO, reason))
                            }
                        }
                        return
                    }
                }
                // Runs after every step except Done, which returns first.
                progressCloseOut(ctx)
            }
        } catch (cancellation: CancellationException) {
            // Cancelled mid-agenda: an unplayed video gets a closing state (late
            // at a planned end, stopped otherwise), and a planned end also closes
            // the slots that never started.
            agenda.getPendingVideoSlot()?.let {
                writeUnplayedVideo(ctx, it, if (plannedEnd) "late" else "stopped")
            }
            if (plannedEnd) {
                agenda.getUnstartedSlots().forEach { writeSlotLate(ctx, it) }
            }
            // Rethrown so the cancellation still reaches the caller after the closing writes.
            throw cancellation
        }
    }

    suspend fun runTaskList(
        ctx: ProbeContext,
        tasks: List<ScheduledTask>,
        cycleStartNanos: Long,
        listEndS: Long,
    ) {
        // Tasks are scheduled in cycle-local time; every deadline is shifted
        // by the cycle's start within the capture.
        val cycleElapsedS = (cycleStartNanos - startNanos) / 1e9
        for ((index, task) in tasks.withIndex()) {
            // A 5 s offset waits until cycleStartNanos + 5_000_000_000.
            delayUntil(ctx, cycleStartNanos + task.offsetSeconds * 1_000_000_000L)
            if (task.action == DiagnosticAction.HOSTED_VIDEO) {
                // The video's deadline is its explicit end plus 10 s, or else
                // the offset of the next bulk task.
                val endBy = task.endBy?.let { it + 10.0 }
                val nextBulkAtS = endBy ?: HostedVideoSchedule.nextBulkOffsetS(tasks, index, listEndS).toDouble()
                val runsBefore = hostedVideoRuns
                runHostedVideo(ctx, task, nextBulkAtS + cycleElapsedS, HostedVideoSlotKind.SCHEDULED)
                if (hostedVideoRuns > runsBefore) lastVideoReturnS = elapsedMs(ctx) / 1000.0
            } else {
                val mustEndByS = MobileSchedule.mustEndByS(tasks, index, listEndS)
                runBulkSlot(ctx, task, mustEndByS + cycleElapsedS)
            }
        }
    }

    // CaptureScheduler's slot runners: the bulk slot timing, the slot-late and unplayed-video
    // writers, the preflight run and the per-task dispatch with its self-load bookkeeping.

    /**
     * Runs a bulk slot: asks the mobile schedule whether the slot can still start in time,
     * writes a "late" skip row if not, otherwise waits until the decided start and runs the task.
     */
    suspend fun runBulkSlot(ctx: ProbeContext, task: ScheduledTask, mustEndByS: Double?) {
        // Expected slot duration in seconds; an OCA slot without a discovered target needs longer.
        val expectedS = when (task.action) {
            DiagnosticAction.SPEEDTEST_AKAMAI -> MobileSchedule.AKAMAI_ESTIMATE_S
            DiagnosticAction.NETFLIX_OCA ->
                if (cachedOcaDiscovery == null || !cachedOcaDiscovery.hasTarget) MobileSchedule.OCA_FIRST_ESTIMATE_S else MobileSchedule.OCA_ESTIMATE_S
            else -> null
        }
        // Timing is judged against lastHeavyReturnS, not lastBulkReturnS. Elapsed time goes in as
        // seconds, so 45_300 ms becomes 45.3.
        when (val decision = MobileSchedule.decideBulk(elapsedMs(ctx) / 1000.0, lastHeavyReturnS, expectedS, mustEndByS)) {
            MobileSchedule.BulkDecision.Late -> {
                writeSlotLate(ctx, task.action)
                return
            }
            is MobileSchedule.BulkDecision.Run -> {
                progressGap(ctx, decision.startAtS)
                // The decided start is an offset from the run anchor. For example, startAtS 12.5
                // gives startNanos + 12_500_000_000.
                delayUntil(ctx, startNanos + (decision.startAtS * 1E9).toLong())
            }
        }
        runTask(ctx, task)
    }

    private fun writeSlotLate(ctx: ProbeContext, action: DiagnosticAction) {
        when (action) {
            DiagnosticAction.SPEEDTEST_AKAMAI ->
                emit(RowBuilders.akamaiSkippedLate(now(ctx)), false)
            DiagnosticAction.NETFLIX_OCA -> {
                // The arm is fixed at 1 when rotation is off. The slot index advances even for a
                // skipped slot, so each later OCA slot gets a later rotation position.
                val arm = if (ocaX4Enabled) OcaArms.armForSlot(ocaArmStart, ocaSlotK) else 1
                ocaSlotK++
                emit(RowBuilders.cdnSkipped(now(ctx), "late", arm), false)
            }
            DiagnosticAction.SPEEDTEST_CF ->
                emit(RowBuilders.workerSkippedLate(now(ctx)), false)
            // Hosted video writes no late row here.
            DiagnosticAction.HOSTED_VIDEO -> Unit
        }
    }

    private fun slotKeys(slot: HostedVideoSlotKind): Map<String, String> =
        mapOf("hv_slot" to slot.token)

    private fun writeUnplayedVideo(ctx: ProbeContext, slot: HostedVideoSlotKind, reason: String) {
        // The latched content is read once, so the row's summary keys come from a single snapshot.
        val latched = hostedVideoLatched
        emit(
            RowBuilders.hostedVideoSkipped(
                now(ctx),
                "F",
                reason,
                playerVersion = hostedVideo?.playerVersion,
                content = latched.summaryKeys(HostedVideoPhase.FORCED, null) + slotKeys(slot),
            ),
            false,
        )
    }

    /**
     * Runs the pre-flight latency probe. A failure other than cancellation degrades to no
     * preflight; an unreachable result writes the unreachable row instead of the latency row.
     */
    suspend fun runPreflight(ctx: ProbeContext) {
        val run = try {
            preflightProbe.run(ctx)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "preflight failed (degraded)", e)
            null
        }
        val result = run?.result
        // The latency row needs both a run and a result.
        if (run != null && result != null) {
            preflight = result
            lastMainRttMs = result.rttMs
            if (!result.workerReachable) {
                backendTracker.blockUnreachable(elapsedMs(ctx))
            }
            emit(RowBuilders.preflightLatency(now(ctx), result, run.worker), false)
            if (mode.isAgendaDriven() && result.isGeo) {
                // runCatching keeps a throwing sink from aborting the preflight after its row has
                // been written.
                plannedSink?.let { sink ->
                    runCatching { sink(mode.estimatedSeconds(true)) }
                }
            }
            return
        }
        // A run without a result writes the unreachable row. A failed run (null) writes nothing.
        if (run != null) {
            emit(RowBuilders.preflightUnreachable(now(ctx), run.worker, run.cf), false)
        }
    }

    /**
     * Dispatches one scheduled task inside a self-load window. Every task except the hosted-video
     * stub (and an OCA run that reports false) records its return time as the last bulk return.
     */
    suspend fun runTask(ctx: ProbeContext, task: ScheduledTask) {
        // The arm plan is resolved only for CF tasks, the heavy extra run included.
        if (task.action == DiagnosticAction.SPEEDTEST_CF) {
            // Resolves the arm plan before the CF run starts.
            armPlan()
        }
        var bulk = true
        // The self-load window opens after the arm plan is resolved, so that plan lookup falls
        // outside the window.
        state.beginSelfLoad()
        try {
            when (task.action) {
                DiagnosticAction.SPEEDTEST_AKAMAI -> {
                    val result = runThroughput(ctx, akamaiProbe, "akamai", stop = LightningProgress.Id.AKAMAI)
                    progressFinish(ctx, LightningProgress.Id.AKAMAI, result?.rows)
                }
                // When runOca reports false, lastBulkReturnS keeps its previous value.
                DiagnosticAction.NETFLIX_OCA -> bulk = runOca(ctx)
                DiagnosticAction.SPEEDTEST_CF ->
                    if (task.heavy) runHeavyExtra(ctx) else runMainSpeedTest(ctx)
                DiagnosticAction.HOSTED_VIDEO -> {
                    runHostedVideoStub(ctx, task, HostedVideoSlotKind.SCHEDULED)
                    bulk = false
                }
            }
        } finally {
            state.endSelfLoad(ctx.clock.nowUtc().toEpochMilli())
        }
        // This line is reached only when the task returned normally. An exception skips it and
        // leaves the previous bulk return time in place.
        if (bulk) {
            lastBulkReturnS = elapsedMs(ctx) / 1000.0
        }
    }

    /**
     * Runs the hosted video probe: decides whether a run may start, plays each phase,
     * settles the slot ledger, refunds unused picks and reports the final progress event.
     * Returns whether any phase played.
     */
    internal suspend fun runHostedVideo(
        ctx: ProbeContext,
        task: ScheduledTask,
        nextBulkAtS: Double,
        kind: HostedVideoSlotKind,
    ): Boolean {
        val hostedVideo = this.hostedVideo ?: run {
            runHostedVideoStub(ctx, task, kind)
            return false
        }
        val ledger = HostedVideoSlotLedger(task.videoFull)
        // A flag already set skips calling hostedVideoKill.
        val disabled = try {
            hostedVideoDisabled || hostedVideoKill()
        } catch (e: CancellationException) {
            // Stopped before the run began: record every wanted slot as skipped.
            val reason = if (plannedEnd) "late" else "stopped"
            for (phase in ledger.wanted) {
                emit(
                    RowBuilders.hostedVideoSkipped(
                        now(ctx),
                        phase.token,
                        reason,
                        playerVersion = hostedVideo.playerVersion,
                        content = hostedVideoLatched.summaryKeys(phase, null) + slotKeys(kind),
                    ),
                    false,
                )
            }
            throw e
        }
        val content = hostedVideoLatched
        var anyPlayed = false
        val played: MutableMap<HostedVideoPhase, HostedVideoContent.Pick> = LinkedHashMap()
        var picks: Map<HostedVideoPhase, HostedVideoContent.Pick> = emptyMap()
        var selfLoad = false

        fun emitSkipped(skip: HostedVideoSlotLedger.SkipRow) {
            writeHostedVideoSkip(ctx, hostedVideo, content, played, kind, skip)
        }

        if (disabled) {
            ledger.skipAll("disabled") { emitSkipped(it) }
            progress(ctx, LightningProgress.Event.Fail(LightningProgress.Id.VIDEO, LightningProgress.Reason.DISABLED))
            return false
        }
        try {
            val metered = ctx.metered()
            val elapsedS = elapsedMs(ctx) / 1000.0
            val decision = HostedVideoSchedule.decide(
                elapsedS,
                lastHeavyReturnS,
                nextBulkAtS,
                task.videoFull,
                metered,
                content.pack.fS.toDouble(),
                content.pack.aS.toDouble(),
            )
            if (decision !is HostedVideoSchedule.Decision.Run) {
                ledger.skipAll("late") { emitSkipped(it) }
                progress(ctx, LightningProgress.Event.Fail(LightningProgress.Id.VIDEO, LightningProgress.Reason.LATE))
                return false
            }
            ledger.begin(decision)
            progressGap(ctx, decision.startAtS)
            // Sleep until the scheduled start of the run.
            delayUntil(ctx, startNanos + (decision.startAtS * 1_000_000_000L).toLong())
            // Counted only after the delay, so a run stopped while waiting is never counted; the ordinal
            // is read before any hand-back lowers the count.
            hostedVideoRuns += 1
            val runOrdinal = hostedVideoRuns
            ledger.started(runOrdinal)
            // The run is load of our own; it is bracketed until the run ends.
            state.beginSelfLoad()
            // Lets the finally block end the self-load bracket only if it was begun.
            selfLoad = true
            progress(ctx, LightningProgress.Event.Start(LightningProgress.Id.VIDEO))
            val (forced, abr) = content.drawRun()
            picks = mapOf(HostedVideoPhase.FORCED to forced, HostedVideoPhase.ABR to abr)
            emitEvent(CaptureEvent("Testing video playback…", "play.tv", CaptureEvent.Priority.PERSISTENT, expiryMs(60)))

            suspend fun play(phase: HostedVideoPhase, pick: HostedVideoContent.Pick): HostedVideoRunner.PhaseResult {
                val result = playHostedVideoPhase(
                    ctx, hostedVideo, content, played, ledger, kind, runOrdinal, phase, pick,
                )
                // Counts as played only when the phase returned values, not merely when it was attempted.
                if (result.values.isNotEmpty()) anyPlayed = true
                return result
            }

            for (phase in decision.phases) {
                val pick = picks.getValue(phase)
                var result = play(phase, pick)
                // A missing master playlist may be retried once with another pick.
                val rerun = content.rerunOn404(pick, result.masterNotFound)
                if (rerun != null) {
                    result = play(phase, rerun)
                }
                if (result.disabled) hostedVideoDisabled = true
                val settled = ledger.settle(phase, result.values, result.disabled)
                // The ledger hands the run back, so this run no longer counts toward hostedVideoRuns.
                if (settled.handBackRun) {
                    hostedVideoRuns -= 1
                    // Refund errors are only logged, so the remaining phases still run.
                    runCatching { content.refund(pick) }.onFailure { Log.w(TAG, "hv: refund failed", it) }
                }
                // A cascade ends the loop; finish() then records the remaining phases as skipped.
                if (settled.cascade != null) break
            }
            ledger.finish { emitSkipped(it) }
        } catch (e: CancellationException) {
            totalDataBytes += ledger.stoppedBytes
            // Read before stopped() is called, so it holds the ledger's value from when the cancellation
            // arrived.
            val refundForcedOnStop = ledger.refundForcedOnStop
            // The try/finally makes the forced refund happen even if emitting the skipped rows throws.
            try {
                ledger.stopped(System.currentTimeMillis()) { emitSkipped(it) }
            } finally {
                picks[HostedVideoPhase.FORCED]?.takeIf { refundForcedOnStop }?.let { pick ->
                    runCatching { content.refund(pick) }.onFailure { Log.w(TAG, "hv: refund failed", it) }
                }
            }
            // Rethrown so cancellation propagates; no final progress event is reported for a stopped
            // run.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "hosted video failed (degraded)", e)
            totalDataBytes += ledger.stoppedBytes
            ledger.failed(System.currentTimeMillis()) { emitSkipped(it) }
        } finally {
            if (selfLoad) state.endSelfLoad(ctx.clock.nowUtc().toEpochMilli())
            // An ABR pick that never played is handed back.
            picks[HostedVideoPhase.ABR]?.takeIf { !played.containsKey(HostedVideoPhase.ABR) }?.let { pick ->
                runCatching { content.refund(pick) }.onFailure { Log.w(TAG, "hv: refund failed", it) }
            }
            // Clear the playback notice.
            emitEvent(CaptureEvent("", priority = CaptureEvent.Priority.PERSISTENT))
        }
        // DISABLED also applies when an earlier run set the flag; otherwise an empty run is reported
        // as STALLED.
        val event = if (anyPlayed) LightningProgress.Event.Finish(
            LightningProgress.Id.VIDEO,
            LightningProgress.Result(rung = content.pack.fRung),
        ) else {
            LightningProgress.Event.Fail(
                LightningProgress.Id.VIDEO,
                if (hostedVideoDisabled) LightningProgress.Reason.DISABLED else LightningProgress.Reason.STALLED,
            )
        }
        progress(ctx, event)
        return anyPlayed
    }

    /** Session-clock timestamp of a moment given in device wall-clock milliseconds. */
    private fun hostedVideoAt(ctx: ProbeContext, wallMs: Long): String =
        TimestampFormat.format(ctx.clock.nowUtc().minusMillis(maxOf(0L, System.currentTimeMillis() - wallMs)))

    private fun writeHostedVideoSkip(
        ctx: ProbeContext,
        runner: HostedVideoRunner,
        content: HostedVideoContent,
        picks: Map<HostedVideoPhase, HostedVideoContent.Pick>,
        kind: HostedVideoSlotKind,
        row: HostedVideoSlotLedger.SkipRow,
    ) {
        // With no end time recorded, the skip row is stamped with the current session time.
        val ts = row.endWallMs?.let { hostedVideoAt(ctx, it) } ?: now(ctx)
        emit(
            RowBuilders.hostedVideoSkipped(
                ts, row.phase.token, row.reason, row.runIdx, runner.playerVersion, row.elapsedMs, row.err,
                content.summaryKeys(row.phase, picks[row.phase]) + slotKeys(kind),
            ),
            false,
        )
    }

    private suspend fun playHostedVideoPhase(
        ctx: ProbeContext,
        runner: HostedVideoRunner,
        content: HostedVideoContent,
        picks: MutableMap<HostedVideoPhase, HostedVideoContent.Pick>,
        ledger: HostedVideoSlotLedger,
        kind: HostedVideoSlotKind,
        runIdx: Int,
        phase: HostedVideoPhase,
        pick: HostedVideoContent.Pick,
    ): HostedVideoRunner.PhaseResult {
        picks[phase] = pick
        // While a master 404 could still trigger a rerun, sample rows are held back instead of emitted.
        var buffering = content.rerunOn404(pick, true) != null
        val held = ArrayList<CsvRow>()
        try {
            return runner.runPhase(
                HostedVideoRunner.PhaseConfig(phase, content.url(phase, pick), content.pack.windowS(phase).toDouble(), buffering),
                runIdx,
                content.pack.byteCap(phase),
                { v: Map<String, String> ->
                    val row = RowBuilders.hostedVideoSample(now(ctx), v + content.sampleKeys(phase, pick))
                    if (buffering) held.add(row) else emit(row, false)
                },
                ledger::onPlay,
                ledger::onEnd,
                {
                    // The flag is cleared before the flush so held rows are written first and
                    // later samples go straight out after them.
                    buffering = false
                    flushHostedVideoRows(held)
                },
                { ledger.onStartup(phase) },
                { r: HostedVideoRunner.PhaseResult ->
                    if (r.bytes > 0L) {
                        totalDataBytes += r.bytes
                    }
                    ledger.bytesCounted()
                    if (content.rerunOn404(pick, r.masterNotFound) == null) {
                        // Held samples are flushed before the summary so they come ahead of it in
                        // the output.
                        flushHostedVideoRows(held)
                        val values = ledger.rowValues(
                            phase,
                            r.values + content.summaryKeys(phase, pick) + slotKeys(kind),
                            r.disabled,
                        )
                        emit(
                            RowBuilders.hostedVideoSummary(
                                hostedVideoAt(ctx, r.endWallMs), values, r.startupMs, r.medianSegMbps,
                            ),
                            false,
                        )
                        ledger.played(phase, r.disabled)
                    } else {
                        // On the rerun path, this attempt's held samples and ledger counts are
                        // dropped, so only the rerun's rows reach the output.
                        held.clear()
                        ledger.discardAttempt()
                        Log.w(
                            TAG,
                            "hv: master 404 on ${pick.item.id} (${pick.src.token}); rerunning on the compiled default",
                        )
                    }
                },
            )
        } catch (e: CancellationException) {
            // If cancelled, held samples are still written before the cancellation is rethrown.
            flushHostedVideoRows(held)
            throw e
        }
    }

    private fun flushHostedVideoRows(rows: MutableList<CsvRow>) {
        for (row in rows) {
            emit(row, false)
        }
        rows.clear()
    }

    private fun runHostedVideoStub(ctx: ProbeContext, task: ScheduledTask, kind: HostedVideoSlotKind) {
        // A full video task writes a skip row for both phases, F and A.
        val phases = if (task.videoFull) listOf("F", "A") else listOf("F")
        phases.forEach { phase ->
            emit(
                RowBuilders.hostedVideoSkipped(now(ctx), phase, "not_implemented", content = slotKeys(kind)),
                false,
            )
        }
    }

    suspend fun runMainSpeedTest(ctx: ProbeContext, extra: Boolean = false) {
        val slot = slots.next(extra)
        // The first dispatched test runs without preflight. From the second one on, preflight runs
        // once if it has no result yet.
        if (slots.dispatched > 1 && preflight == null) runPreflight(ctx)

        // Slot 0 reports progress as SPEED1, and every other slot as SPEED2.
        val progId = if (slot == 0) LightningProgress.Id.SPEED1 else LightningProgress.Id.SPEED2

        val remaining = remainingWindowS(ctx)
        // With no preflight result, the duration estimate uses an RTT of 0.0.
        val estimated = ThroughputCalc.predictedTestSeconds(preflight?.rttMs ?: 0.0)
        if (ThroughputCalc.exceedsWindow(estimated, remaining)) {
            emit(RowBuilders.speedDiagWindowSkip(now(ctx), estimated, remaining, armPlan().armFor(slot)), false)
            progress(ctx, LightningProgress.Event.Fail(progId, LightningProgress.Reason.LATE))
            return
        }

        if (!backendTracker.useWorker(elapsedMs(ctx))) {
            val cf = runThroughput(ctx, cfFallbackProbe, "cloudflare", heavySlot = extra, stop = progId)
            if (cf != null) {
                maybeEmitHeartbeatZero(ctx, cf.rows, cf.trustedUpMbps)
            }
            progressFinish(ctx, progId, cf?.rows)
            return
        }

        val arm = armPlan().armFor(slot)
        val workerProbe = if (arm == SpeedArm.QUIC) workerQuicProbe else workerTcpProbe
        // A null result returns without any progress event for this slot.
        val worker = runThroughput(ctx, workerProbe, "worker", "worker:${arm.token}", extra, progId) ?: return

        val rows = worker.rows.toMutableList()
        var trustedUp = worker.trustedUpMbps
        // Download counts as working if any download row has notes that do not start with "error".
        val downOk = worker.rows.any { it.measurementType == "throughput_down" && !it.notes.startsWith("error") }
        // Read before record() so the check below sees the tracker's state from before this run.
        val everSucceeded = backendTracker.everSucceeded
        val onProbation = backendTracker.onProbation
        backendTracker.record(worker.backendFault, downOk, elapsedMs(ctx))
        // Keep the worker rows when the worker had already succeeded and was not on probation,
        // when this run had no backend fault, or when the tracker still picks the worker after
        // recording it. Only a fault that moves the tracker off the worker triggers the fallback
        // below.
        if (everSucceeded && !onProbation || !worker.backendFault || backendTracker.useWorker(elapsedMs(ctx))) {
            maybeEmitHeartbeatZero(ctx, rows, trustedUp)
            progressFinish(ctx, progId, rows)
            return
        }

        // The worker backend just failed over: rerun the slot on the Cloudflare fallback.
        val cf = runThroughput(ctx, cfFallbackProbe, "cloudflare", heavySlot = extra, stop = progId)
        if (cf != null) {
            rows.addAll(cf.rows)
            // The worker's upload rate is kept if it has one; otherwise the fallback's is used.
            trustedUp = trustedUp ?: cf.trustedUpMbps
        }
        maybeEmitHeartbeatZero(ctx, rows, trustedUp)
        progressFinish(ctx, progId, rows)
    }

    private fun progressFinish(ctx: ProbeContext, stop: LightningProgress.Id, rows: List<CsvRow>?) {
        if (!stripOn) return
        val down = rows?.let { rateOf(it, "throughput_down") }
        progress(
            ctx,
            if (rows == null || down == null) {
                // A null row list or no download rate is reported as interrupted. Finish still
                // accepts a missing upload rate.
                LightningProgress.Event.Fail(stop, LightningProgress.Reason.INTERRUPTED)
            } else {
                LightningProgress.Event.Finish(
                    stop,
                    LightningProgress.Result(downMbps = down, upMbps = rateOf(rows, "throughput_up")),
                )
            },
        )
    }

    private suspend fun runHeavyExtra(ctx: ProbeContext) {
        val decision = heavyExtras.decide(
            heavyPause(),
        )
        // The decision's event is recorded even when the heavy extra does not run.
        decision.event?.let { emit(RowBuilders.heavyEvent(now(ctx), it), feed = false) }
        if (!decision.run) return
        // Cleared so the heavy-slot throughput call reports started() again for this run.
        heavyTestStarted = false
        runMainSpeedTest(ctx, true)
    }

    private fun progressBegin(
        ctx: ProbeContext,
        stop: LightningProgress.Id,
        rttMs: Double,
    ) {
        if (!stripOn) return
        // If the stop is already active, only the phase switches to download, instead of starting
        // it again with a new target duration.
        val event = if (activeStop == stop) {
            LightningProgress.Event.PhaseChange(stop, LightningProgress.Phase.DOWNLOAD)
        } else {
            LightningProgress.Event.Start(
                stop = stop,
                clockS = ThroughputCalc.targetDurationS(rttMs),
            )
        }
        progress(ctx, event)
    }

    suspend fun runThroughput(
        ctx: ProbeContext,
        probe: ThroughputProbe,
        backend: String,
        stateKey: String = backend,
        heavySlot: Boolean = false,
        stop: LightningProgress.Id? = null,
    ): ThroughputProbe.AdaptiveResult? {
        // The budget may reset first, so an earlier overspend does not block this backend once the
        // budget has reset.
        budget.maybeReset(elapsedMs(ctx))
        if (budget.skips(backend)) {
            Log.i(TAG, "wave budget exceeded (${budget.spentBytes}B) — skipping $backend fallback")
            return null
        }
        if (heavySlot && !heavyTestStarted) {
            heavyTestStarted = true
            heavyExtras.started()
        }
        if (backend != "akamai") {
            emitEvent(
                CaptureEvent(
                    text = "Speed test ${++speedTestWaveNum}: running…",
                    icon = "chart.bar",
                    priority = CaptureEvent.Priority.PERSISTENT,
                    expiryEpochMs = expiryMs(120),
                )
            )
            emitSpeedTestSpan(isStart = true, ctx = ctx)
        } else {
            emitEvent(
                CaptureEvent(
                    text = "Akamai speed test…",
                    icon = "chart.bar",
                    priority = CaptureEvent.Priority.PERSISTENT,
                    expiryEpochMs = expiryMs(120),
                )
            )
        }
        try {
            val start =
                throughputState[stateKey] ?: probe.initialState(preflight?.rttMs)
            if (stop != null) progressBegin(ctx, stop, start.rttMs)
            val adaptive = fireThroughput(ctx, probe, start, speedTestWaveNum, heavySlot)
            if (adaptive != null) {
                // The adapted state is kept for the next wave only once preflight has produced a
                // result.
                if (preflight != null) throughputState[stateKey] = adaptive.next
                adaptive.rows.forEach { recordBytes(it.notes) }
                adaptive.uploadUntrusted?.let { lastUploadUntrusted = it }
            }
            val rows = adaptive?.rows ?: emptyList<CsvRow>()
            emitWaveComplete(backend, rows)
            // Past the budget check this always returns a result, empty when the probe gave
            // nothing. Null therefore means only a budget skip.
            return adaptive ?: ThroughputProbe.AdaptiveResult(
                rows = emptyList(),
                next = start,
            )
        } finally {
            if (backend != "akamai") {
                emitSpeedTestSpan(isStart = false, ctx = ctx)
            }
            emitEvent(CaptureEvent(text = "", priority = CaptureEvent.Priority.PERSISTENT))
        }
    }

    private fun emitWaveComplete(backend: String, rows: List<CsvRow>) {
        val downMbps = rateOf(rows, "throughput_down")
        val upMbps = rateOf(rows, "throughput_up")
        val subtext = if (backend == "akamai") {
            downMbps?.let { "Akamai speed test: ${formatSpeedMbps(it)} Mbps" }
        } else {
            when {
                downMbps != null && upMbps != null -> "Speed test $speedTestWaveNum: ${formatSpeedMbps(downMbps)} down / ${formatSpeedMbps(upMbps)} up Mbps"
                downMbps != null -> "Speed test $speedTestWaveNum: ${formatSpeedMbps(downMbps)} Mbps down"
                else -> null
            }
        }
        if (subtext != null) {
            emitEvent(
                CaptureEvent(
                    text = subtext,
                    icon = "checkmark",
                    priority = CaptureEvent.Priority.FLASH,
                    expiryEpochMs = expiryMs(4),
                )
            )
        }
    }

    /**
     * Uses the first row of the type whose notes do not start with "error". Null means no such row
     * exists.
     */
    private fun rateOf(rows: List<CsvRow>, type: String): Double? =
        rows.firstOrNull { it.measurementType == type && !it.notes.startsWith("error") }
            ?.displayMbps()

    suspend fun fireThroughput(
        ctx: ProbeContext,
        probe: ThroughputProbe,
        state: ThroughputProbe.SizeState,
        testId: Int,
        heavySlot: Boolean,
    ): ThroughputProbe.AdaptiveResult? {
        val emitRow: (CsvRow) -> Unit = { emit(if (heavySlot) RowBuilders.withHeavySlot(it) else it) }
        // Tracks the rows already handed out by onStreamRows, so neither the success path nor the
        // failure path emits them twice.
        var emitted: List<CsvRow> = emptyList()
        return try {
            val adaptive = probe.measureAdaptive(
                ctx, state, testId,
                allowUpload = {
                    val fits = uploadFitsWindow(ctx, testId)
                    if (fits) {
                        activeStop?.let { stop ->
                            progress(
                                ctx,
                                LightningProgress.Event.PhaseChange(stop, LightningProgress.Phase.UPLOAD),
                            )
                        }
                    }
                    fits
                },
                onDownloadDone = { c ->
                    emitted = c
                    c.forEach(emitRow)
                },
            )
            // Emit only the rows that were not already streamed.
            adaptive.rows.drop(emitted.size).forEach(emitRow)
            adaptive
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "throughput failed (degraded)", e)
            // A probe that failed before streaming any rows yields null. Rows it had already
            // streamed are returned with the unchanged starting state, so the next wave reuses
            // that state.
            if (emitted.isEmpty()) null
            else ThroughputProbe.AdaptiveResult(emitted, state)
        }
    }

    private fun uploadFitsWindow(ctx: ProbeContext, testId: Int): Boolean {
        // The window is checked only in flight mode after an untrusted upload. Otherwise upload
        // always runs.
        if (!isFlight || !lastUploadUntrusted) return true
        val roomS = ThroughputCalc.untrustedUploadRoomS(preflight?.rttMs ?: 0.0)
        val remainingS = remainingWindowS(ctx)
        // An unbounded window (infinite) or a NaN value lets the upload run.
        if (remainingS.isInfinite() || remainingS.isNaN() || remainingS >= roomS) return true
        emit(RowBuilders.speedDiagUploadSkip(now(ctx), testId, roomS, remainingS), feed = false)
        return false
    }

    // Agenda-driven captures use a fixed 150 s window; a non-positive duration means unbounded.
    private fun remainingWindowS(ctx: ProbeContext): Double {
        val duration = if (mode.isAgendaDriven()) MobileSchedule.LIGHTNING_WATCHDOG_S else mode.durationSeconds.toDouble()
        // For example, an agenda-driven capture with 120000 ms elapsed has 150 − 120 = 30 s left.
        return if (duration > 0) duration - elapsedMs(ctx) / 1000.0 else Double.POSITIVE_INFINITY
    }

    /** Wall-clock ms [seconds] from now. */
    private fun expiryMs(seconds: Long): Long = System.currentTimeMillis() + seconds * 1000L

    /** Milliseconds elapsed since capture start (monotonic). */
    private fun elapsedMs(ctx: ProbeContext): Long = (ctx.clock.monotonicNanos() - startNanos) / 1_000_000L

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
            Log.w(TAG, "OCA failed (degraded)", e)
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
            msSinceStart = elapsedMs(ctx),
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
                msSinceStart = elapsedMs(ctx),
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
            target = Targets.SPEED_WORKER_TARGET,
            downUrlTemplate = "$base${Targets.SPEED_WORKER_DOWN_PATH}",
            upUrl = "$base${Targets.SPEED_WORKER_UP_PATH}",
            backend = "worker",
            sampleCdn = "main",
            arm = arm,
            requestHeaders = workerHeaders,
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

    private companion object {
        const val TAG = "CaptureScheduler"
        private const val HEARTBEAT_MIN_DURATION_SEC = 900L
        private const val HEARTBEAT_SHORT_INTERVAL_SEC = 600L
        private const val HEARTBEAT_LONG_INTERVAL_SEC = 900L
        private const val HEARTBEAT_SHORT_DURATION_MAX_SEC = 3600L
    }
}
