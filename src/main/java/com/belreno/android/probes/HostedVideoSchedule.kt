package com.belreno.android.probes

import com.belreno.android.model.DiagnosticAction
import com.belreno.android.model.ScheduledTask

/**
 * Scheduling logic for the periodic Video probe: how long a run takes, when it
 * may start, and whether it may include the ABR phase. All times are seconds
 * from the start of the scheduled list.
 *
 * [END_MARGIN_S] keeps the end of every run clear of the next bulk test.
 */
object HostedVideoSchedule {
    const val FORCED_WINDOW_S = 20.0
    const val ABR_WINDOW_S = 15.0
    const val TEARDOWN_S = 1.0
    const val END_MARGIN_S = 10.0
    const val QUIET_GAP_S = 5.0

    /**
     * Every phase adds TEARDOWN_S; with defaults, FORCED plus ABR costs 21 + 16 = 37 s.
     */
    fun runSeconds(
        phases: List<HostedVideoPhase>,
        fS: Double = FORCED_WINDOW_S,
        aS: Double = ABR_WINDOW_S
    ): Double = phases.sumOf { if (it == HostedVideoPhase.FORCED) fS + TEARDOWN_S else aS + TEARDOWN_S }

    /** Full run only when it fits before the next bulk test; otherwise
     * forced-only; otherwise skip. Metered connections never run the ABR phase. */
    fun decide(
        nowS: Double,
        lastBulkReturnS: Double?,
        nextBulkAtS: Double,
        full: Boolean,
        metered: Boolean,
        fS: Double = FORCED_WINDOW_S,
        aS: Double = ABR_WINDOW_S
    ): Decision {
        // Null last return means no quiet gap. Now 100, bulk returned 103: start is 108; with next
        // bulk at 150 the limit is 140, so forced-only (ends 129) fits but full (ends 145) falls
        // back with "late".
        val start = maxOf(nowS, (lastBulkReturnS ?: Double.NEGATIVE_INFINITY) + QUIET_GAP_S)
        fun fits(phases: List<HostedVideoPhase>) =
            start + runSeconds(phases, fS, aS) <= nextBulkAtS - END_MARGIN_S
        val forcedOnly = listOf(HostedVideoPhase.FORCED)
        if (!fits(forcedOnly)) return Decision.Late
        if (!full) return Decision.Run(start, forcedOnly, null)
        // Checked before the full-run fit, so metered wins over "late".
        if (metered) return Decision.Run(start, forcedOnly, "metered")
        val forcedAndAbr = listOf(HostedVideoPhase.FORCED, HostedVideoPhase.ABR)
        return if (fits(forcedAndAbr)) Decision.Run(start, forcedAndAbr, null)
        else Decision.Run(start, forcedOnly, "late")
    }

    sealed interface Decision {
        data class Run(val startAtS: Double, val phases: List<HostedVideoPhase>, val abrSkip: String?) : Decision
        /** Not even the forced phase fits before the next bulk test. */
        data object Late : Decision
    }

    fun isBulk(action: DiagnosticAction): Boolean = action != DiagnosticAction.HOSTED_VIDEO

    /**
     * With no bulk task after index, the list end bounds the run.
     */
    fun nextBulkOffsetS(tasks: List<ScheduledTask>, index: Int, listEndS: Long): Long =
        tasks.drop(index + 1).firstOrNull { isBulk(it.action) }?.offsetSeconds ?: listEndS
}
