package com.belreno.android.probes

/**
 * A circuit breaker for a speedtest backend: counts consecutive backend faults and blocks the
 * backend once they reach the limit (one fault before any success, [THRESHOLD] after). A block is
 * lifted after [resetMs] if the backend never succeeded, or after [retryMs] if it has.
 *
 * Pure + deterministic: callers supply `nowMs`; outcomes are classified by the caller and fed in via
 * [record].
 */
class SpeedBackendTracker(
    private val resetMs: Long = 1_800_000L, // 30 min block for a backend that never succeeded
    private val retryMs: Long = 300_000L, // 5 min block for a backend that has succeeded before
) {
    private var faults: Int = 0
    private var blockedAtMs: Long? = null
    var everSucceeded: Boolean = false
        private set
    var onProbation: Boolean = false
        private set

    /**
     * May the backend be tried at [nowMs]? True when it isn't blocked, or on the first call after the
     * applicable block window has elapsed. In that case a backend that has succeeded before resumes
     * on probation with the fault count at [THRESHOLD] - 1, so a single further fault re-blocks it.
     */
    fun useWorker(nowMs: Long): Boolean {
        val at = blockedAtMs ?: return true
        val windowMs = if (everSucceeded) retryMs else resetMs
        // While blocked this returns false and leaves the block and fault count as they are.
        if (nowMs - at < windowMs) return false
        blockedAtMs = null
        onProbation = everSucceeded
        // On probation faults become 2, so the next fault reaches 3 and re-blocks. A
        // never-succeeded backend restarts at 0, where one fault blocks.
        faults = if (everSucceeded) THRESHOLD - 1 else 0
        return true
    }

    /** The path isn't routable: block a backend that never succeeded, without counting a fault. */
    fun blockUnreachable(nowMs: Long) {
        // Unreachability never blocks a backend that has succeeded, and never adds a fault.
        if (!everSucceeded) blockedAtMs = nowMs
    }

    /**
     * Records a backend outcome. [backendFault] = the backend itself misbehaved (counts toward a
     * block). [succeeded] = the request succeeded (resets the fault streak and ends probation). Both
     * false = neutral.
     */
    fun record(backendFault: Boolean, succeeded: Boolean, nowMs: Long) {
        if (backendFault) {
            faults += 1
            if (faults >= if (everSucceeded) THRESHOLD else 1) {
                // Faults are not reset here. Another fault while blocked moves blockedAtMs
                // forward, extending the block.
                blockedAtMs = nowMs
                onProbation = false
            }
        } else if (succeeded) {
            faults = 0
            everSucceeded = true
            onProbation = false
        }
    }

    companion object {
        /** Consecutive backend faults that block a backend which has succeeded before. */
        const val THRESHOLD = 3
    }
}
