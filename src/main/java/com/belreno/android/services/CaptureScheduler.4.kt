package com.belreno.android.services

import com.belreno.android.model.CaptureSchedule
import com.belreno.android.model.DiagnosticAction
import com.belreno.android.model.HostedVideoSlotKind
import com.belreno.android.model.LightningProgress
import com.belreno.android.model.MobileSchedule
import com.belreno.android.model.ModeAgenda
import com.belreno.android.model.ScheduledTask
import com.belreno.android.probes.HostedVideoContent
import com.belreno.android.probes.HostedVideoPhase
import com.belreno.android.probes.HostedVideoSchedule
import com.belreno.android.probes.ProbeContext
import java.util.concurrent.CancellationException

class CaptureScheduler {
    private var hostedVideoRuns = 0
    private var lastVideoReturnS: Double? = null

    @Volatile
    internal var plannedEnd = false
    private var startNanos = 0L
    private val hostedVideoLatch: Lazy<HostedVideoContent> = lazy { HostedVideoContent() }

    private companion object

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
                        getHostedVideoLatched().pack.FS,
                    )
                }
                // Elapsed time goes in as seconds, e.g. 2500 ms gives 2.5.
                val step = agenda.next(elapsedMs(ctx) / 1000.0, getLastHeavyReturnS(), true)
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
                        runBulkSlot(ctx, task, mustEndByS)
                    }
                    is ModeAgenda.Step.Substitute -> {
                        // The video can't play now: fail it if it is still
                        // pending and run the substitute diagnostic in its place.
                        if (agenda.pendingVideoSlot != null) {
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
            agenda.pendingVideoSlot?.let {
                writeUnplayedVideo(ctx, it, if (plannedEnd) "late" else "stopped")
            }
            if (plannedEnd) {
                agenda.unstartedSlots.forEach { writeSlotLate(ctx, it) }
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
                val nextBulkAtS = endBy ?: HostedVideoSchedule.nextBulkOffsetS(tasks, index, listEndS)
                val runsBefore = hostedVideoRuns
                runHostedVideo(ctx, task, nextBulkAtS + cycleElapsedS, HostedVideoSlotKind.SCHEDULED)
                if (hostedVideoRuns > runsBefore) lastVideoReturnS = elapsedMs(ctx) / 1000.0
            } else {
                val mustEndByS = MobileSchedule.mustEndByS(tasks, index, listEndS)
                runBulkSlot(ctx, task, mustEndByS + cycleElapsedS)
            }
        }
    }
}
