package com.belreno.android.services

import com.belreno.android.probes.SpeedArmPlan

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolve the speed-test `armPlan`. Unless the plan is already set or the capture
 * mode is agenda driven, wait for it until the `whoami` deadline. If it is still
 * unset after that, fall back to `decideArmPlan(null)`.
 */
internal suspend fun awaitArmPlan(
    armPlan: CompletableDeferred<SpeedArmPlan>,
    service: CaptureService,
    whoamiWaitDeadlineNanos: Long,
    egressClock: AndroidMonotonicClock,
    decideArmPlan: suspend (Boolean?) -> SpeedArmPlan,
): SpeedArmPlan {
    if (!armPlan.isCompleted && !service.config.mode.isAgendaDriven()) {
        // Integer division truncates, e.g. 1_500_000 ns left gives 1 ms, and under 1 ms gives 0
        // with no wait.
        val remainingMs = (whoamiWaitDeadlineNanos - egressClock.monotonicNanos()) / 1_000_000L
        if (remainingMs > 0L) {
            // A timeout only returns null; completion is rechecked below.
            withTimeoutOrNull(remainingMs) { armPlan.await() }
        }
    }
    // Agenda-driven mode never waits, so it falls back here if the plan is unset.
    return if (armPlan.isCompleted) armPlan.await() else decideArmPlan(null)
}
