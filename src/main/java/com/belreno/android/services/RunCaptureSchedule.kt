package com.belreno.android.services

import com.belreno.android.probes.ProbeContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Runs the capture loop and always finishes the capture afterwards, even when
 * the loop fails or is cancelled. The scheduler's result becomes the stop
 * reason unless one was already set.
 */
internal suspend fun CaptureService.runCaptureSchedule(scheduler: CaptureScheduler, ctx: ProbeContext) {
    try {
        val stopResult = scheduler.run(ctx)
        // An earlier stop reason wins over the scheduler's result.
        if (stopResult != null && stopReason == null) stopReason = stopResult
    } finally {
        // NonCancellable lets finishing run even when the coroutine was cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            // A planned end outranks any stop reason.
            val reason = scheduler.plannedEndReason ?: stopReason ?: "duration"
            finishCapture(reason)
        }
    }
}
