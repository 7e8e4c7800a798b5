package com.belreno.android.services

import android.util.Log
import com.belreno.android.detection.LiveState
import com.belreno.android.model.CaptureMode
import com.belreno.android.model.DiagnosticAction
import com.belreno.android.model.HostedVideoSlotKind
import com.belreno.android.model.LightningProgress
import com.belreno.android.model.MobileSchedule
import com.belreno.android.model.ScheduledTask
import com.belreno.android.probes.CachedOcaDiscovery
import com.belreno.android.probes.HostedVideoPhase
import com.belreno.android.probes.OcaArms
import com.belreno.android.probes.Preflight
import com.belreno.android.probes.ProbeContext
import com.belreno.android.probes.RowBuilders
import com.belreno.android.probes.SpeedArmPlan
import com.belreno.android.probes.SpeedBackendTracker
import com.belreno.android.probes.ThroughputProbe
import java.util.concurrent.CancellationException

// CaptureScheduler's slot runners: the bulk slot timing, the slot-late and unplayed-video
// writers, the preflight run and the per-task dispatch with its self-load bookkeeping.
//
// Members used here that are declared in other parts:
//   private val hostedVideoLatched: HostedVideoContent
//   suspend fun run(ctx: ProbeContext): String
//   private fun progressGap(ctx: ProbeContext, startAtS: Double)
//   private val lastHeavyReturnS: Double?
//   private fun runHostedVideoStub(ctx: ProbeContext, task: ScheduledTask, kind: HostedVideoSlotKind)
//   suspend fun runMainSpeedTest(ctx: ProbeContext, z: Boolean = false)
//   private fun progressFinish(ctx: ProbeContext, stop: LightningProgress.Id, rows: List<CsvRow>?)
//   private suspend fun runHeavyExtra(ctx: ProbeContext)
//   suspend fun runThroughput(ctx: ProbeContext, probe: ThroughputProbe, s: String, s1: String? = null,
//           z: Boolean = false, id: LightningProgress.Id): ThroughputProbe.AdaptiveResult?
//   suspend fun runOca(ctx: ProbeContext): Boolean
//   fun emit(row: CsvRow, feed: Boolean)
//   private suspend fun delayUntil(ctx: ProbeContext, targetNanos: Long)
//   private fun elapsedMs(ctx: ProbeContext): Long
//   fun now(ctx: ProbeContext): String
class CaptureScheduler(
    private val mode: CaptureMode,
    private val state: LiveState,
    // The per-run speed-arm plan, supplied by the owner.
    private val armPlan: suspend () -> SpeedArmPlan,
    // The Netflix arm this run starts at, and whether the per-slot arm rotation is active.
    private val ocaArmStart: Int,
    private val ocaX4Enabled: Boolean,
    // The hosted-video player, if any.
    private val hostedVideo: HostedVideoRunner?,
    private val plannedSink: ((Long) -> Unit)?,
    // The OCA discovery memo; whether it holds a target decides the lead time an OCA slot needs.
    private val cachedOcaDiscovery: CachedOcaDiscovery?,
    // The shared backend tracker; the preflight blocks it when the worker is unreachable.
    private val backendTracker: SpeedBackendTracker,
    // The pre-flight latency probe.
    private val preflightProbe: Preflight,
    // The Akamai bulk probe.
    private val akamaiProbe: ThroughputProbe,
) {

    /**
     * This is set after a task returns normally, except for hosted video and an OCA run that
     * reports false.
     */
    private var lastBulkReturnS: Double? = null

    /**
     * Seeded from the preflight round-trip time.
     */
    private var lastMainRttMs: Double? = null

    /**
     * The rotation index for NETFLIX_OCA slots, advanced here by late skips.
     */
    private var ocaSlotK: Int = 0

    /**
     * Stays null when the preflight probe threw or gave no result.
     */
    private var preflight: Preflight.Result? = null

    /** Run-start anchor in nanos; slot start times are offset from it. */
    private var startNanos: Long = 0L

    /**
     * Runs a bulk slot: asks the mobile schedule whether the slot can still start in time,
     * writes a "late" skip row if not, otherwise waits until the decided start and runs the task.
     */
    suspend fun runBulkSlot(ctx: ProbeContext, task: ScheduledTask, mustEndByS: Double?) {
        // Expected slot duration in seconds; an OCA slot without a discovered target needs longer.
        val expectedS = when (task.action) {
            DiagnosticAction.SPEEDTEST_AKAMAI -> 13.0
            DiagnosticAction.NETFLIX_OCA ->
                if (cachedOcaDiscovery == null || !cachedOcaDiscovery.hasTarget) 22.0 else 13.0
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
                extraKeys = latched.summaryKeys(HostedVideoPhase.FORCED, null) + slotKeys(slot),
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
            Log.w("CaptureScheduler", "preflight failed (degraded)", e)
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
                    val result = runThroughput(ctx, akamaiProbe, "akamai", id = LightningProgress.Id.AKAMAI)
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

    private companion object
}
