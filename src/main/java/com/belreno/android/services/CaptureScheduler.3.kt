package com.belreno.android.services

import android.os.SystemClock
import android.util.Log
import com.belreno.android.model.CaptureMode
import com.belreno.android.model.CaptureSchedule
import com.belreno.android.model.LightningProgress
import com.belreno.android.model.ModeAgenda
import com.belreno.android.probes.OneShotProbe
import com.belreno.android.probes.Preflight
import com.belreno.android.probes.ProbeContext
import com.belreno.android.probes.QuicProbe
import com.belreno.android.probes.RowBuilders
import java.util.concurrent.CancellationException

class CaptureScheduler(
    val mode: CaptureMode,
    /**
     * Whether CONTINUOUS runs use the heavy diagnostic cycle (until it is
     * capped).
     */
    private val heavy: Boolean,
    /**
     * Optional in-memory display sink. When supplied, each updated
     * [LightningProgress] is handed to this callback. It's display-only:
     * ignored entirely when [stripOn] is false.
     */
    private val progressSink: ((LightningProgress) -> Unit)?,
    /**
     * Display-only toggle for the progress strip; gates all the progress
     * bookkeeping below.
     */
    private val stripOn: Boolean,
) {

    /** Monotonic start time of the run. */
    private var startNanos: Long = 0L

    /**
     * Set while running [CaptureMode.LIGHTNING] only (null elsewhere): the
     * reason the agenda stopped early.
     */
    @Volatile
    var agendaStopReason: String? = null
        private set

    /** The latest preflight result. */
    var preflight: Preflight.Result? = null
        private set

    /**
     * CONTINUOUS only: set once the heavy diagnostics have been capped, so
     * the run drops to the balanced cycle.
     */
    @Volatile
    private var heavyCapped = false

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
                listEndS = 1800L,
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
                    if (heavy && cycleIndex == 12) {
                        heavyCapped = true
                        emit(RowBuilders.heavyEvent(now(ctx), "cap"), false)
                    }
                    val tasks = if (heavy && !heavyCapped) {
                        CaptureSchedule.HEAVY_CYCLE
                    } else {
                        CaptureSchedule.BALANCED_CYCLE
                    }
                    // listEndS = 1800 matches the 30-minute cycle length used for cycleBase.
                    runTaskList(ctx, tasks, cycleBase, listEndS = 1800L)
                    // The next base advances from the previous base, not from now: 1800 s × 1e9 =
                    // 1.8e12 ns per cycle.
                    cycleBase += 30 * 60 * 1_000_000_000L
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
        agendaStopReason = agenda.stopReason

        // DONE starts 10 s after the later heavy return, or 10 s after now if neither is set. For
        // example, a bulk return at 120.4 s and a video return at 131.2 s give 141.2 s.
        val doneStartS = (lastHeavyReturnS ?: (elapsedMs(ctx) / 1_000.0)) + 10.0
        // Only the displayed start is capped at 150 s. A heavy return at 145 s shows DONE at 150
        // s, but the wait below still runs to 155 s.
        progress(ctx, LightningProgress.Event.Start(LightningProgress.Id.DONE, atS = minOf(doneStartS, 150.0)))

        // Wait until the DONE stop's start time.
        val deadlineNanos = startNanos + (doneStartS * 1_000_000_000.0).toLong()
        // The deadline uses the uncapped doneStartS, so the run may outlast the 150 s shown on the
        // strip.
        delayUntil(ctx, deadlineNanos)
        progress(ctx, LightningProgress.Event.Finish(LightningProgress.Id.DONE))
        return agenda.stopReason
    }

    //endregion

    //region Progress

    /** Progress model derived for the display sink; null until the first event. */
    private var lightningProgress: LightningProgress? = null
    private var lastBulkReturnS: Double? = null
    private var lastVideoReturnS: Double? = null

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
                ?: LightningProgress(wallClockStart = SystemClock.elapsedRealtime() - elapsedMs)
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

    private companion object {
        const val TAG = "CaptureScheduler"
    }
}
