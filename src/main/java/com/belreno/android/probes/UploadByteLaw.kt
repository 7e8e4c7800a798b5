package com.belreno.android.probes

/**
 * Upload byte/time law that concurrent upload workers share. The `@Synchronized` methods are
 * the only mutators of its state.
 */
class UploadByteLaw(val maxTimeS: Double, val maxBytes: Long, val capFloorS: Double) {
    @get:Synchronized var total: Long = 0L; private set
    @get:Synchronized var stopReason: String? = null; private set
    private var t0Nanos: Long? = null

    @Synchronized fun start(nowNanos: Long) {
        val cur = t0Nanos
        // The earliest start across all workers wins, so elapsed time runs from the first stream.
        t0Nanos = if (cur == null) nowNanos else minOf(cur, nowNanos)
    }

    @Synchronized fun add(bytes: Long) {
        total += bytes
    }

    /** once-set law decision; returns the stop reason (or null) */
    @Synchronized fun check(nowNanos: Long): String? {
        val t0 = t0Nanos
        // The stop decision is made at most once. Before start() it stays null, and once set,
        // later calls return the same reason.
        if (stopReason == null && t0 != null) {
            stopReason = ThroughputCalc.uploadStopReason(
                (nowNanos - t0) / 1e9, total, 0L, maxTimeS, maxBytes,
                maxTimeS, capFloorS,
            )
        }
        return stopReason
    }

    /** A per-request credit tracker: only the growth of a request's sent-byte count is added
     *  to the law. */
    fun newCredit(): Credit = Credit(this)

    /**
     * Credit has no synchronization of its own, so each request keeps its own instance. Only
     * law.add is locked.
     */
    class Credit internal constructor(private val law: UploadByteLaw) {
        private var credited = 0L

        /** Credit progress; returns the delta past what was already credited for this request. */
        fun credit(sentBytes: Long): Long {
            val delta = sentBytes - credited
            // A count at or below the amount already credited adds nothing. Reports of 100 then
            // 250 credit 100 then 150.
            if (delta <= 0) return 0L
            credited = sentBytes
            law.add(delta)
            return delta
        }
    }
}
