package com.belreno.android.probes

import java.time.Instant

/**
 * Monotonic clock abstraction.
 */
interface MonotonicClock {
    /** Monotonic nanoseconds since an arbitrary origin. */
    fun monotonicNanos(): Long

    /** Current wall-clock instant in UTC. */
    fun nowUtc(): Instant
}
