package com.belreno.android.probes

/**
 * Pure kill-switch resolution. Fresh config wins; a last-known value at most 24h old applies
 * if the fetch fails; otherwise false.
 */
object HostedVideoKillSwitch {

    const val FRESH_WAIT_MS = 2_000L

    /** [fresh] = result of a ≤[FRESH_WAIT_MS] config fetch (null on timeout/error). */
    fun resolve(fresh: Boolean?, cached: Boolean?, cachedAtMs: Long?, nowMs: Long): Boolean {
        if (fresh != null) return fresh
        // Age must be within 0..86,400,000 ms inclusive; a stamp later than nowMs gives negative
        // age and is rejected.
        val usable = cached != null && cachedAtMs != null && (nowMs - cachedAtMs) in 0..24 * 3_600_000L
        return if (usable) cached else false
    }
}
