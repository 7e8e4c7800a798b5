package com.belreno.android.services

/**
 * Waits for the running capture job, if there is one, to finish.
 */
internal suspend fun CaptureService.awaitCaptureJob() {
    // With no capture job set, returns at once instead of waiting.
    val job = captureJob ?: return
    job.join()
}
