package com.belreno.android.probes

import kotlinx.coroutines.Job

/**
 * Shared byte tally and stop decision for the connections of one OCA download, and owner of the
 * in-flight job cancellations that enforce the decision.
 *
 * Thread-safe: every mutation and decision runs under a private lock. The first stop decision
 * is sticky; it snapshots the in-flight jobs to cancel and cancels them outside the lock.
 * Later callers get the already-set reason without a second cancellation fan-out.
 */
class OcaByteLaw(
    /** Connections contributing; the byte budget applies only when there is more than one. */
    private val conns: Int,
    /** Minimum download time, in seconds. */
    private val minTimeS: Double,
    /** Maximum download time, in seconds. */
    private val maxTimeS: Double,
) {
    /**
     * Total bytes accounted across all connections.
     */
    private var _total: Long = 0L
    val total: Long get() = synchronized(lock) { _total }

    /**
     * Sticky stop reason once decided, otherwise null.
     */
    private var reason: String? = null
    val stopReason: String? get() = synchronized(lock) { reason }

    /**
     * Elapsed seconds captured at the decision moment.
     */
    private var stoppedAt: Double? = null
    val stoppedAtS: Double? get() = synchronized(lock) { stoppedAt }

    /**
     * Live in-flight jobs, registered by [register]; a stop decision cancels them.
     */
    private val lock = Any()
    private val inFlight = mutableSetOf<Job>()

    /**
     * Account a chunk's bytes then decide. Returns the stop reason once decided, else null.
     * Sticky: the first decision wins and cancels the in-flight jobs; on `max_time` the
     * [caller] itself is not cancelled.
     */
    fun add(bytes: Long, elapsedS: Double, caller: Job? = null): String? {
        // Bytes are added even after a stop, so total keeps growing past the decision.
        val (r, toCancel) = synchronized(lock) {
            _total += bytes
            decide(elapsedS, caller)
        }
        // Cancelled outside the lock, so completion handlers may re-enter this instance.
        toCancel.forEach { it.cancel() }
        return r
    }

    /**
     * Decision check without new bytes. Shares the sticky reason and the in-flight
     * cancellation with [add].
     */
    fun check(elapsedS: Double): String? {
        val (r, toCancel) = synchronized(lock) { decide(elapsedS, null) }
        toCancel.forEach { it.cancel() }
        return r
    }

    /**
     * Registers a job to be cancelled on a stop decision. If a decision has already been made,
     * the job is cancelled right away instead.
     */
    fun register(job: Job) {
        val cancelNow = synchronized(lock) {
            // A job registered after a stop decision is never tracked, and is cancelled outside
            // the lock below.
            if (reason != null) {
                true
            } else {
                inFlight.add(job)
                false
            }
        }
        if (cancelNow) job.cancel()
    }

    /** Removes a finished job from the cancellation set. */
    fun unregister(job: Job) {
        synchronized(lock) { inFlight.remove(job) }
    }

    /** Runs under [lock]; returns (reason, jobs to cancel outside the lock). */
    private fun decide(elapsedS: Double, caller: Job?): Pair<String?, List<Job>> {
        // The first decision is sticky. Later calls get the same reason and an empty list, so jobs
        // are cancelled only once.
        reason?.let { return it to emptyList() }
        // The shared stop reasons win. The byte budget applies only when they return null. With
        // conns = 4, 200,000,000 bytes at 5 s does not stop the download; the same bytes at 8 s
        // stop it with "byte_budget".
        reason = ThroughputCalc.downloadStopReason(
            elapsedS,
            _total,
            minTimeS,
            maxTimeS,
            50_000_000L,
        ) ?: run {
            // Multi-connection byte budget: stop once the combined bytes reach the budget
            // after the minimum budget time has elapsed.
            if (conns > 1 && elapsedS >= OcaArms.OCA_X4_BUDGET_MIN_S && _total >= OcaArms.OCA_X4_BYTE_BUDGET) {
                "byte_budget"
            } else null
        } ?: return null to emptyList()
        // This is recorded only at the first decision; later calls leave it unchanged.
        stoppedAt = elapsedS
        // Cancel every in-flight job at the decision; on max_time the caller is exempt.
        val toCancel = if (reason == "max_time") inFlight.filter { it !== caller } else inFlight.toList()
        // Jobs registered after this point are cancelled immediately by register, so the set stays
        // empty once stopped.
        inFlight.clear()
        return reason to toCancel
    }
}
