package com.belreno.android.probes

/**
 * Counts stalls: WAITING spans after playback has first reached PLAYING, closed by PLAYING or
 * PAUSED, that last at least [FLOOR_MS].
 */
internal class HostedVideoStallTracker {

    enum class Status { PLAYING, WAITING, PAUSED }

    // Start of the open WAITING span, if any.
    private var stallStart: Long? = null

    /** Total length of the closed spans at or above the floor. */
    var closedMs = 0L
        private set

    // Until the first PLAYING a WAITING span is startup, not a stall.
    private var seenPlaying = false

    /** Closed spans at or above the floor. */
    var closedCount = 0
        private set

    companion object {
        /** Shortest span that counts as a stall. */
        const val FLOOR_MS = 250L
    }

    fun observe(status: Status, at: Long) {
        when (status) {
            Status.PLAYING -> {
                stallStart?.let { close(it, at) }
                seenPlaying = true
            }
            // Before the first PLAYING, WAITING is ignored; while a span is open, a repeat WAITING
            // keeps the original start.
            Status.WAITING -> if (seenPlaying && stallStart == null) stallStart = at
            // PAUSED ends an open span without starting a new one.
            Status.PAUSED -> stallStart?.let { close(it, at) }
        }
    }

    private fun close(s: Long, t: Long) {
        stallStart = null
        val d = t - s
        // WAITING at 1000, then PLAYING at 1249, gives 249 ms, which is dropped. PLAYING at 1250
        // counts one stall of 250 ms.
        if (d >= FLOOR_MS) {
            closedCount++
            closedMs += d
        }
    }

    /** Whether the open span has already crossed the floor at [t]. */
    fun stalled(t: Long): Boolean = stallStart?.let { t - it >= FLOOR_MS } ?: false

    /** Count and total length of the stalls, including the open span once it has crossed the floor. */
    fun totals(t: Long): Pair<Int, Long> = stallStart?.takeIf { stalled(t) }
        ?.let { closedCount + 1 to closedMs + (t - it) } ?: (closedCount to closedMs)
}
