/*
 * Holds the timing constants (in seconds) and stop-reason strings for mobile diagnostic runs. It
 * also has two helpers: one picks when a bulk slot may start and whether it would overrun, and the
 * other finds the deadline a slot must finish by.
 */
package com.belreno.android.model

/** Schedule constants and bulk-slot timing decisions. */
object MobileSchedule {
    const val AKAMAI_ESTIMATE_S = 13.0
    const val OCA_FIRST_ESTIMATE_S = 22.0
    const val OCA_ESTIMATE_S = 13.0
    const val LIGHTNING_ESTIMATE_S = 60.0
    const val LIGHTNING_GEO_ESTIMATE_S = 100.0
    const val BULK_GAP_S = 5.0
    const val PROGRESS_STARTUP_ESTIMATE_S = 2.0
    const val QUIET_TAIL_S = 10.0
    const val LIGHTNING_CUTOFF_S = 100.0
    const val LIGHTNING_WATCHDOG_S = 150.0

    const val REASON_AGENDA_COMPLETE = "agenda_complete"
    const val REASON_DURATION_CAP = "duration_cap"
    const val REASON_WATCHDOG = "watchdog"

    sealed interface BulkDecision {
        data class Run(val startAtS: Double) : BulkDecision
        data object Late : BulkDecision
    }

    fun decideBulk(nowS: Double, lastHeavyReturnS: Double?, estimateS: Double?, mustEndByS: Double?): BulkDecision {
        // The start is the later of now and the last heavy return plus the bulk gap; for example,
        // now 40 and last return 38 give a start of 43.
        val startAt = maxOf(nowS, lastHeavyReturnS?.plus(BULK_GAP_S) ?: Double.NEGATIVE_INFINITY)
        // A slot is Late only when both an estimate and a deadline are known; for example, 43 + 13
        // > 50 gives Late.
        return if (estimateS != null && mustEndByS != null && startAt + estimateS > mustEndByS) {
            BulkDecision.Late
        } else {
            BulkDecision.Run(startAt)
        }
    }

    /**
     * The deadline is the slot's own endBy, else the offset of the first later SPEEDTEST_CF slot,
     * else listEndS.
     */
    fun mustEndByS(tasks: List<ScheduledTask>, index: Int, listEndS: Long): Long =
        tasks[index].endBy
            ?: tasks.drop(index + 1).firstOrNull { it.action == DiagnosticAction.SPEEDTEST_CF }?.offsetSeconds
            ?: listEndS
}
