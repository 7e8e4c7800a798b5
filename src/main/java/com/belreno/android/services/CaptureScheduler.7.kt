package com.belreno.android.services

import android.util.Log
import com.belreno.android.model.CsvRow
import com.belreno.android.model.HostedVideoSlotKind
import com.belreno.android.model.LightningProgress
import com.belreno.android.model.ScheduledTask
import com.belreno.android.model.TimestampFormat
import com.belreno.android.probes.HostedVideoContent
import com.belreno.android.probes.HostedVideoPhase
import com.belreno.android.probes.HostedVideoSlotLedger
import com.belreno.android.probes.Preflight
import com.belreno.android.probes.ProbeContext
import com.belreno.android.probes.RowBuilders
import com.belreno.android.probes.SpeedArm
import com.belreno.android.probes.SpeedArmPlan
import com.belreno.android.probes.SpeedBackendTracker
import com.belreno.android.probes.SpeedTestSlots
import com.belreno.android.probes.ThroughputCalc
import com.belreno.android.probes.ThroughputProbe
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

class CaptureScheduler {

    private var preflight: Preflight.Result? = null

    @Volatile
    private var totalDataBytes: Long = 0L

    private val armPlan: suspend () -> SpeedArmPlan
    private val slots: SpeedTestSlots
    private val stripOn: Boolean
    private val workerTcpProbe: ThroughputProbe
    private val workerQuicProbe: ThroughputProbe
    private val cfFallbackProbe: ThroughputProbe
    private val backendTracker: SpeedBackendTracker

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
        forcedPlayed: Ref.BooleanRef,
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
                HostedVideoRunner.PhaseConfig(phase, content.url(phase, pick), content.pack.windowS(phase), buffering),
                runIdx,
                content.pack.byteCap(phase),
                { v: Map<String, String> ->
                    val row = RowBuilders.hostedVideoSample(now(ctx), v + content.sampleKeys(phase, pick))
                    if (buffering) held.add(row) else emit(row, false)
                },
                ledger::onBytes,
                ledger::onSegment,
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
                        // The forced phase counts as played only if it was neither skipped nor
                        // disabled.
                        if (phase == HostedVideoPhase.FORCED && !values.containsKey("skipped") && !r.disabled) {
                            forcedPlayed.element = true
                        }
                    } else {
                        // On the rerun path, this attempt's held samples and ledger counts are
                        // dropped, so only the rerun's rows reach the output.
                        held.clear()
                        ledger.discardAttempt()
                        Log.w(
                            "CaptureScheduler",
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
                RowBuilders.hostedVideoSkipped(now(ctx), phase, "not_implemented", keys = slotKeys(kind)),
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
}
