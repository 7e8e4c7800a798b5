package com.belreno.android.probes

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Shared-latch download byte law.
 *
 * Every download reader shares ONE [DownloadByteLaw] carrying the run-wide accumulated byte
 * counter and the FIRST-HIT stop-reason latch. [add] records each chunk and asks
 * [ThroughputCalc.downloadStopReason] for a verdict given the CURRENT elapsed time.
 *
 * Timing is owned by [startNanos]: there is no absolute wall-clock deadline, the wall is
 * enforced as seconds-since-[startNanos].
 */
class DownloadByteLaw(
    /** The per-download-attempt time floor, seconds. */
    val minTimeS: Double,
    /** Optional wall, seconds; null when unset. */
    val maxTimeS: Double?,
    /** Optional octet cap; null when unset. */
    val maxBytes: Long?,
    /** Monotonic start of this download attempt. The SAME value times the wall. */
    val startNanos: Long = System.nanoTime()
) {
    private val totalBytes = AtomicLong(0)
    private val firstReasonRef = AtomicReference<String?>(null)

    /** Run-wide cumulative bytes. */
    val total: Long get() = totalBytes.get()

    /** The FIRST-HIT stop latch, or null before any byte discharges it. */
    val firstReason: String? get() = firstReasonRef.get()

    /** Seconds elapsed since [startNanos] — the attempt wall's ONLY clock. */
    fun elapsedS(nowNanos: Long): Double = (nowNanos - startNanos) / 1e9

    /**
     * Record [chunkBytes] just read at [nowNanos]. Returns the already latched stop reason if
     * there is one, otherwise the reason this crossing discharged (which then latches), or null.
     *
     * The setter is `Synchronized` so the accumulator + latch mutate as ONE unit even when
     * several readers call [add] at once. [totalBytes] is atomic so the plain [total] /
     * [firstReason] getters read without the lock.
     */
    @Synchronized
    fun add(chunkBytes: Long, nowNanos: Long): String? {
        val newTotal = totalBytes.addAndGet(chunkBytes)
        val existing = firstReasonRef.get()
        if (existing != null) return existing
        val reason = ThroughputCalc.downloadStopReason(
            elapsedS = elapsedS(nowNanos),
            totalBytes = newTotal,
            minTimeS = minTimeS,
            maxTimeS = maxTimeS,
            maxBytes = maxBytes
        )
        // First hit wins: only latch when nothing is latched yet.
        if (reason != null) firstReasonRef.compareAndSet(null, reason)
        return reason
    }
}
