package com.belreno.android.probes

/**
 * Slot-number assignment for a Speed Test batch.
 *
 * Normal and extra dispatches each draw from their own 0-based counter.
 */
class SpeedTestSlots {

    private var normal = 0
    private var extra = 0

    /** Total slot numbers handed out so far, normal and extra together. */
    val dispatched: Int get() = normal + extra

    /** The slot number for the next dispatch, taken from the matching counter. */
    fun next(isExtra: Boolean): Int {
        // Post-increment hands out the value before the bump, so each kind starts at 0 and normal
        // and extra numbers can coincide.
        if (!isExtra) return normal++
        return extra++
    }
}
