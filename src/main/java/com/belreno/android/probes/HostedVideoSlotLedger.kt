package com.belreno.android.probes

/**
 * The ledger behind "every phase an item owes leaves with a disposition: a reading, or a skipped
 * row". Owed phases leave by playing, or are drained into [SkipRow]s handed to the caller's writer.
 */
class HostedVideoSlotLedger(full: Boolean) {

    /** The phases this item owes - FORCED alone, or FORCED then ABR when full. */
    val wanted: List<HostedVideoPhase> = if (full)
        listOf(HostedVideoPhase.FORCED, HostedVideoPhase.ABR) else listOf(HostedVideoPhase.FORCED)

    /** Owed -> the reason it will be skipped with (null = none yet).
     *  Insertion-ordered, so the first owed phase is the one a drain attaches timing to. */
    private val owed = linkedMapOf<HostedVideoPhase, String?>().apply {
        for (phase in wanted) put(phase, null)
    }

    /** The started run's `hv_run_idx`; null before [started] or once the run is handed back. */
    var runIdx: Int? = null
        private set

    /** The phases the current run plays; the first of them is the one a disabled row hands back. */
    private var phases: List<HostedVideoPhase> = wanted

    /** A snapshot of what is still owed, with the reason each will be skipped with. */
    val owedReasons: Map<HostedVideoPhase, String?> get() = LinkedHashMap(owed)

    /** Skip every phase the item owes at once with [reason]; leaves nothing owed. */
    fun skipAll(reason: String, write: (SkipRow) -> Unit) =
        drain(null, write) { phase, _, _ -> SkipRow(phase, null, reason) }

    /** Resets the owed phases to the decision's; an `abrSkip` reason is recorded for ABR. */
    fun begin(decision: HostedVideoSchedule.Decision.Run) {
        // Clearing first drops the constructor's wanted phases and anything left from an earlier
        // run.
        owed.clear()
        phases = decision.phases
        for (phase in decision.phases) owed[phase] = null
        // This runs after the loop, so ABR becomes owed with this reason even when decision.phases
        // does not list it.
        decision.abrSkip?.let { owed[HostedVideoPhase.ABR] = it }
    }

    fun started(idx: Int) { runIdx = idx }

    // Wall times of the current attempt (null = not seen yet).
    private var playAt: Long? = null
    private var endAt: Long? = null
    private var playedBytes = 0L

    /** Records when playback started; clears any earlier end. */
    fun onPlay(wallMs: Long) { playAt = wallMs; endAt = null }

    /** Records when playback ended and how many bytes it moved. */
    fun onEnd(wallMs: Long, bytes: Long) { endAt = wallMs; playedBytes = bytes }

    private var forcedStartedUp = false

    private var handBackUnrefunded = false

    fun onStartup(phase: HostedVideoPhase) {
        // Only a FORCED startup is recorded, since that is what refundForcedOnStop checks.
        if (phase == HostedVideoPhase.FORCED) forcedStartedUp = true
    }

    /** Whether a stop refunds the forced phase: a handed-back run not yet settled, or a started
     *  run whose FORCED never started up and is still owed. */
    val refundForcedOnStop: Boolean
        get() = handBackUnrefunded || (runIdx != null && !forcedStartedUp && HostedVideoPhase.FORCED in owed)

    /** The values a row for [phase] is written with. */
    fun rowValues(phase: HostedVideoPhase, values: Map<String, String>, disabled: Boolean): Map<String, String> =
        HostedVideoSlot.settle(values, disabled, phase == phases.first()).values

    /**
     * Unlike played(), this leaves owed phases and runIdx untouched; stoppedBytes becomes 0.
     */
    fun discardAttempt() {
        playAt = null
        endAt = null
        playedBytes = 0L
    }

    /** Marks [phase] as played; a disabled first phase hands the run back. */
    fun played(phase: HostedVideoPhase, disabled: Boolean = false) {
        owed.remove(phase)
        playAt = null
        if (disabled && phase == phases.first()) {
            runIdx = null
            // Stays true until settle() sees a disabled first phase; until then, a stop refunds
            // the forced phase.
            handBackUnrefunded = true
        }
    }

    /** Settles a row for [phase] and cascades its skip reason to every phase still owed without one. */
    fun settle(phase: HostedVideoPhase, values: Map<String, String>, disabled: Boolean): HostedVideoSlot.Settled {
        val settled = HostedVideoSlot.settle(values, disabled, phase == phases.first())
        if (settled.handBackRun) {
            runIdx = null
            // This clears the flag that played() sets, so refundForcedOnStop stops refunding once
            // the hand-back row is settled.
            handBackUnrefunded = false
        }
        val cascade = settled.cascade
        if (cascade != null) {
            for (owedPhase in owed.keys.toList()) {
                // A phase that already has a reason keeps it, so the first cascade or abrSkip to
                // reach a phase wins.
                owed[owedPhase] = owed[owedPhase] ?: cascade
            }
        }
        return settled
    }

    /** Writes a row for every phase still owed, defaulting the reason to `budget`. */
    fun finish(write: (SkipRow) -> Unit) {
        // After a hand-back, runIdx is null, so these rows carry no run column.
        drain(null, write) { phase, reason, _ -> SkipRow(phase, runIdx, reason ?: "budget") }
    }

    /**
     * Zeroing playedBytes makes stoppedBytes 0, so the same bytes are not reported again on a
     * stop.
     */
    fun bytesCounted() {
        playedBytes = 0L
    }

    /** Bytes of a started attempt not yet counted. */
    val stoppedBytes: Long
        get() = if (playAt != null && playedBytes > 0L) playedBytes else 0L

    /** Writes a row for every phase still owed, defaulting the reason to `stopped`. */
    fun stopped(nowMs: Long, write: (SkipRow) -> Unit) {
        drain(nowMs, write) { phase, reason, timing ->
            SkipRow(phase, runIdx, reason ?: "stopped", timing?.first, timing?.second)
        }
    }

    /** Writes a row for every phase still owed, defaulting the reason to `error` with err `other`. */
    fun failed(nowMs: Long, write: (SkipRow) -> Unit) {
        // err is "other" only on rows with no recorded reason; rows with a cascaded reason keep
        // err null.
        drain(nowMs, write) { phase, reason, timing ->
            SkipRow(
                phase, runIdx, reason ?: "error", timing?.first, timing?.second,
                if (reason == null) "other" else null,
            )
        }
    }

    private fun drain(
        nowMs: Long?,
        write: (SkipRow) -> Unit,
        row: (HostedVideoPhase, String?, Pair<Long, Long>?) -> SkipRow,
    ) {
        // Read once, before the loop, so only index 0 can use it; skipAll's rows ignore timing
        // altogether.
        val playAt = playAt
        // A recorded end time takes precedence over the caller's clock.
        val now = endAt ?: nowMs
        // With playAt 1000 and endAt 4000, the first row gets elapsed 3000 and end 4000. With no
        // end and a null clock, it gets no timing.
        owed.entries.toList().forEachIndexed { i, (phase, reason) ->
            // Only the first owed phase carries (elapsed, end wall time).
            write(row(phase, reason, if (i == 0 && playAt != null && now != null) (now - playAt) to now else null))
            // Iterating a copy lets each phase be removed, so nothing stays owed after any drain.
            owed.remove(phase)
        }
    }

    /**
     * A row for a phase that did not play: which phase, its run column, the reason, and the
     * optional elapsed time, end wall time and error class.
     */
    data class SkipRow(
        val phase: HostedVideoPhase,
        val runIdx: Int?,
        val reason: String,
        val elapsedMs: Long? = null,
        val endWallMs: Long? = null,
        val err: String? = null,
    )
}
