package com.belreno.android.services

import android.util.Log
import com.belreno.android.detection.LiveState
import com.belreno.android.model.CaptureEvent
import com.belreno.android.model.CaptureMode
import com.belreno.android.model.CsvRow
import com.belreno.android.model.HeavyExtras
import com.belreno.android.model.LightningProgress
import com.belreno.android.model.displayMbps
import com.belreno.android.model.formatSpeedMbps
import com.belreno.android.model.WaveBudget
import com.belreno.android.probes.Preflight
import com.belreno.android.probes.ProbeContext
import com.belreno.android.probes.RowBuilders
import com.belreno.android.probes.ThroughputCalc
import com.belreno.android.probes.ThroughputProbe
import java.util.concurrent.CancellationException

class CaptureScheduler(
    private val mode: CaptureMode,
    private val state: LiveState,
    private val budget: WaveBudget,
    private val isFlight: Boolean,
    private val heavyPause: () -> String?,
    private val heavyExtras: HeavyExtras,
    private val stripOn: Boolean,
    private val throughputState: MutableMap<String, ThroughputProbe.SizeState>,
) {
    private var preflight: Preflight.Result? = null
    private var lastUploadUntrusted = false

    private var speedTestWaveNum = 0

    private var heavyTestStarted = false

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
        val event = if (getActiveStop() == stop) {
            LightningProgress.Event.PhaseChange(stop, LightningProgress.Phase.DOWNLOAD)
        } else {
            LightningProgress.Event.Start(
                stop = stop,
                targetDurationS = ThroughputCalc.targetDurationS(rttMs),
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
            Log.i("CaptureScheduler", "wave budget exceeded (${budget.spentBytes}B) — skipping $backend fallback")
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
                    expiresAt = expiryMs(120),
                )
            )
            emitSpeedTestSpan(isStart = true, ctx = ctx)
        } else {
            emitEvent(
                CaptureEvent(
                    text = "Akamai speed test…",
                    icon = "chart.bar",
                    priority = CaptureEvent.Priority.PERSISTENT,
                    expiresAt = expiryMs(120),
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
                    expiresAt = expiryMs(4),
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
            ?.let { displayMbps(it) }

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
                canRunUpload = {
                    val fits = uploadFitsWindow(ctx, testId)
                    if (fits) {
                        getActiveStop()?.let { stop ->
                            progress(
                                ctx,
                                LightningProgress.Event.PhaseChange(stop, LightningProgress.Phase.UPLOAD),
                            )
                        }
                    }
                    fits
                },
                onStreamRows = { c ->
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
            Log.w("CaptureScheduler", "throughput failed (degraded)", e)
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
        val duration = if (mode.isAgendaDriven) 150.0 else mode.durationSeconds
        // For example, an agenda-driven capture with 120000 ms elapsed has 150 − 120 = 30 s left.
        return if (duration > 0) duration - elapsedMs(ctx) / 1000.0 else Double.POSITIVE_INFINITY
    }
}
