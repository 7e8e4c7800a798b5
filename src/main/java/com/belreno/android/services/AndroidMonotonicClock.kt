package com.belreno.android.services

import android.os.SystemClock
import com.belreno.android.probes.MonotonicClock
import java.time.Instant

/**
 * [MonotonicClock] anchored to a wall-clock start instant.
 *
 * - [monotonicNanos] is `SystemClock.elapsedRealtimeNanos()`.
 * - [nowUtc] returns `wallAnchor` plus the elapsed realtime since
 *   `elapsedAnchorNanos`, so a wall-clock step mid-session cannot
 *   reorder or gap timestamps.
 */
class AndroidMonotonicClock(
    private val wallAnchor: Instant = Instant.now(),
    private val elapsedAnchorNanos: Long = SystemClock.elapsedRealtimeNanos(),
) : MonotonicClock {
    override fun nowUtc(): Instant {
        // Elapsed realtime keeps counting through deep sleep, e.g. 1.5 s elapsed adds
        // 1_500_000_000 ns to the anchor.
        val elapsed = SystemClock.elapsedRealtimeNanos() - elapsedAnchorNanos
        return wallAnchor.plusNanos(elapsed)
    }

    /**
     * Uses the same time base as nowUtc, so both values advance together.
     */
    override fun monotonicNanos(): Long = SystemClock.elapsedRealtimeNanos()
}
