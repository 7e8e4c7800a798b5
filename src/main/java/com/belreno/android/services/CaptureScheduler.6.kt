package com.belreno.android.services

import android.util.Log
import com.belreno.android.detection.LiveState
import com.belreno.android.model.CaptureEvent
import com.belreno.android.model.HostedVideoSlotKind
import com.belreno.android.model.LightningProgress
import com.belreno.android.model.ScheduledTask
import com.belreno.android.probes.HostedVideoContent
import com.belreno.android.probes.HostedVideoPhase
import com.belreno.android.probes.HostedVideoSchedule
import com.belreno.android.probes.HostedVideoSlotLedger
import com.belreno.android.probes.ProbeContext
import com.belreno.android.probes.RowBuilders
import java.util.concurrent.CancellationException

class CaptureScheduler(
  private val state: LiveState,
  private val hostedVideo: HostedVideoRunner?,
  private val hostedVideoKill: suspend () -> Boolean,
) {
  private companion object

  /** Set once a phase reports the player as disabled; later runs are skipped. */
  private var hostedVideoDisabled: Boolean = false

  /** Hosted video runs started; runs handed back by the ledger are subtracted again. */
  private var hostedVideoRuns: Int = 0

  /** True when the capture ends as planned rather than being stopped. */
  @Volatile
  internal var plannedEnd: Boolean = false

  private var startNanos: Long = 0L

  @Volatile
  private var totalDataBytes: Long = 0L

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
            keys = getHostedVideoLatched().summaryKeys(phase, null) + slotKeys(kind),
          ),
          false,
        )
      }
      throw e
    }
    val content = getHostedVideoLatched()
    var anyPlayed = false
    val played: MutableMap<HostedVideoPhase, HostedVideoContent.Pick> = LinkedHashMap()
    var picks: Map<HostedVideoPhase, HostedVideoContent.Pick> = emptyMap()
    var selfLoad = false

    fun emitSkipped(skip: HostedVideoSlotLedger.Skip) {
      emit(
        RowBuilders.hostedVideoSkipped(
          now(ctx),
          skip.phase.token,
          skip.reason,
          playerVersion = hostedVideo.playerVersion,
          keys = content.summaryKeys(skip.phase, played[skip.phase]) + slotKeys(kind),
        ),
        false,
      )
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
        content.pack.fS,
        content.pack.aS,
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
        played[phase] = pick
        val result = hostedVideo.play(ctx, phase, pick, runOrdinal, kind)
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
          runCatching { content.refund(pick) }.onFailure { Log.w("CaptureScheduler", "hv: refund failed", it) }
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
          runCatching { content.refund(pick) }.onFailure { Log.w("CaptureScheduler", "hv: refund failed", it) }
        }
      }
      // Rethrown so cancellation propagates; no final progress event is reported for a stopped
      // run.
      throw e
    } catch (e: Exception) {
      Log.w("CaptureScheduler", "hosted video failed (degraded)", e)
      totalDataBytes += ledger.stoppedBytes
      ledger.failed(System.currentTimeMillis()) { emitSkipped(it) }
    } finally {
      if (selfLoad) state.endSelfLoad(ctx.clock.nowUtc().toEpochMilli())
      // An ABR pick that never played is handed back.
      picks[HostedVideoPhase.ABR]?.takeIf { !played.containsKey(HostedVideoPhase.ABR) }?.let { pick ->
        runCatching { content.refund(pick) }.onFailure { Log.w("CaptureScheduler", "hv: refund failed", it) }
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

}
