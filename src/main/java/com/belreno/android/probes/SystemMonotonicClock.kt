package com.belreno.android.probes

import java.time.Instant

/**
 * Production [MonotonicClock]: wall time anchored once to construction, then
 * advanced by the monotonic counter so successive timestamps never run
 * backwards; duration clock is [System.nanoTime].
 */
class SystemMonotonicClock(
    private val wallAnchor: Instant = Instant.now(),
    private val nanoAnchor: Long = System.nanoTime(),
) : MonotonicClock {
    /**
     * Wall time is read only once. Later changes to the system clock are not reflected, so
     * successive values never go backwards.
     */
    override fun nowUtc(): Instant = wallAnchor.plusNanos(System.nanoTime() - nanoAnchor)
    /**
     * nanoTime has an arbitrary origin, so only differences between readings mean anything.
     */
    override fun monotonicNanos(): Long = System.nanoTime()
}
