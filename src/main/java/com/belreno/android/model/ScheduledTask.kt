package com.belreno.android.model

/**
 * One scheduled diagnostic that Auto mode runs.
 *
 * @param offsetSeconds seconds after Start for this task's first run.
 * @param heavy true for a task carrying heavy measurement traffic.
 * @param videoFull true when this task runs video as a single full capture.
 * @param endBy when set, the latest start for this task, in seconds after Start.
 */
data class ScheduledTask(
    val offsetSeconds: Long,
    val action: DiagnosticAction,
    val heavy: Boolean = false,
    val videoFull: Boolean = false,
    val endBy: Long? = null,
)
