package com.belreno.android.detection

/**
 * Self-load gate: sends that happened while the app's own transfer was
 * in flight, or shortly after it ended, are excluded.
 */
object SelfLoad {
    const val TAIL_MS = 5000L

    /**
     * True when a send should be dropped: a transfer is active, or the
     * send fell within [TAIL_MS] of the last transfer's end.
     * `endedMs` is null when no transfer has run yet.
     */
    fun isLoaded(sentMs: Long?, active: Boolean, endedMs: Long?): Boolean {
        if (active) return true
        val s = sentMs ?: return false
        val e = endedMs ?: return false
        // The tail is exclusive: with e=1000, a send at 5999 is dropped and one at 6000 is kept.
        return s < e + TAIL_MS
    }
}
