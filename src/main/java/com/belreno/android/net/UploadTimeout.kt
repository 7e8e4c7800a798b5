package com.belreno.android.net

/**
 * Adaptive read-timeout budget for a fixed-size upload, derived from the nominal uplink speed and
 * the payload size rather than a fixed wall-clock ceiling.
 *
 * Model (see [readTimeoutMs]):
 *  - estimated drain seconds = upBytes * 8 / (uplinkMbps * 1e6)  (bits / bits-per-second).
 *  - we allow a small multiple of that ([EXPECTED_MULTIPLIER]) plus a fixed handshake margin
 *    ([HANDSHAKE_MARGIN_MS]).
 *  - we floor it at [MIN_TIMEOUT_MS] so a tiny or zero payload on a fast link still has a generous
 *    read window, and at a size-proportional floor so a large body gets a longer ceiling than a
 *    small one.
 *  - when the nominal uplink is unknown or not positive we fall back to [LEGACY_READ_FLOOR_MS].
 */
object UploadTimeout {

    /** Slack multiplier on the expected wire-drain time. */
    const val EXPECTED_MULTIPLIER = 5.0

    /** Fixed margin added on top of the expected drain. */
    const val HANDSHAKE_MARGIN_MS = 12_000L

    /** Absolute floor: even a tiny/zero payload gets at least this much read time. */
    const val MIN_TIMEOUT_MS = 10_000L

    /** Fixed read timeout used when the nominal uplink is unknown or not positive. */
    const val LEGACY_READ_FLOOR_MS = 60_000L

    /**
     * Compute a socket read-timeout (ms) for an upload of [byteCount] bytes given a nominal [uplinkMbps]
     * (megabits per second; `null`/`<= 0` means unknown / use the legacy floor).
     */
    fun readTimeoutMs(byteCount: Int, uplinkMbps: Double?): Long {
        // The negated comparison also rejects NaN, since NaN > 0.0 is false.
        if (uplinkMbps == null || !(uplinkMbps > 0.0)) {
            // Unknown uplink: keep the fixed ceiling.
            return LEGACY_READ_FLOOR_MS
        }
        // Widen to Double before multiplying so a large byteCount cannot overflow Int.
        val bits = byteCount.toDouble() * 8.0
        // Example: 1,000,000 bytes at 8 Mbps is 8,000,000 bits, so 1,000 ms; times 5 is 5,000,
        // plus 12,000 margin gives 17,000.
        val estimatedSendMs = bits / (uplinkMbps * 1_000_000.0) * 1000.0
        val byProportion = (estimatedSendMs * EXPECTED_MULTIPLIER).toLong()
        // Size-proportional floor: 1 ms per 100 bytes.
        val sizeFloor = byteCount / 100L
        // For that example the size floor is 10,000 and the minimum is 10,000, so 17,000 wins.
        return maxOf(MIN_TIMEOUT_MS, byProportion + HANDSHAKE_MARGIN_MS, sizeFloor)
    }
}
