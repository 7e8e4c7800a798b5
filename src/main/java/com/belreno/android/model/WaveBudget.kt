package com.belreno.android.model

/**
 * Rolling byte budget for uploads.
 *
 * Only the `cloudflare` backend is capped. The cap is per **wave**: a wave
 * starts on the first [maybeReset] call and rolls — resetting the spent
 * bytes — once [waveSeconds] has elapsed. [maybeReset] takes elapsed-time
 * milliseconds.
 */
public class WaveBudget(
    private val budgetBytes: Long = DEFAULT_BUDGET_BYTES,
    private val waveSeconds: Long = DEFAULT_WAVE_SECONDS,
) {
    private var spent: Long = 0L
    private var waveStartMs: Long = 0L
    private var started: Boolean = false

    /** Bytes spent in the current wave. */
    public val spentBytes: Long
        get() = spent

    /** Reset the wave if [nowElapsedMs] has crossed the window boundary. */
    public fun maybeReset(nowElapsedMs: Long) {
        // The first call only starts the clock, so bytes recorded earlier count toward the first
        // wave.
        if (!started) {
            waveStartMs = nowElapsedMs
            started = true
            return
        }
        // The default window is 1,800,000 ms. The new wave starts at this call rather than at the
        // boundary, so wave starts follow the call times.
        if (nowElapsedMs - waveStartMs >= waveSeconds * 1000) {
            spent = 0L
            waveStartMs = nowElapsedMs
        }
    }

    /** True once the current wave has spent at least [budgetBytes]. */
    public fun overBudget(): Boolean = spent >= budgetBytes

    /** True if [backend] is gated and the budget is already spent. */
    public fun skips(backend: String): Boolean = backend == GATED_BACKEND && overBudget()

    /** Record [bytes] as spent against the current wave. */
    public fun record(bytes: Long) {
        // Zero and negative counts are ignored, so the spent total never goes down.
        if (bytes > 0) spent += bytes
    }

    public companion object {
        /** The single backend that counts against the wave budget. */
        public const val GATED_BACKEND: String = "cloudflare"

        public const val DEFAULT_BUDGET_BYTES: Long = 900_000_000L

        /** 30-minute wave window. */
        public const val DEFAULT_WAVE_SECONDS: Long = 30L * 60L

        /**
         * Parse the byte count from an attempt log's `notes`, matching a
         * standalone `bytes=` field.
         */
        public fun parseBytesNote(notes: String): Long {
            val m = BYTES_NOTE.find(notes) ?: return 0L
            // A digit run too long for a Long yields 0. Only the first match is read.
            return m.groupValues[1].toLongOrNull() ?: 0L
        }

        // (?:^| ) requires `bytes=` at start-of-string or after a space, so it
        // never matches inside another field's value.
        private val BYTES_NOTE = Regex("""(?:^| )bytes=(\d+)""")
    }
}
