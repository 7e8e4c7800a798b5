package com.belreno.android.model

/** Interpretation of the Netflix CDN throughput meta rows
 *  (cdn_throughput + cdn_throughput_1c). Pure parsing/thresholds;
 *  rendering (string resources) stays in the Compose layer. */
object NetflixResult {

    const val KBPS = "kbps"
    const val UNAVAILABLE = "Unavailable"
    const val THROTTLED = "Throttled"
    const val STALLED_TOKEN = "stalled=1"

    /** A phase is a stall when it hits the window's time cap OR comes in
     *  at/below this byte count. */
    const val STALL_MAX_BYTES = 16 * 1024L
    const val MIN_RESOLUTION_MBPS = 1.0

    data class Card(val value: Double?, val unit: String, val subtitle: String?) {
        /** kbps values are shown as whole numbers. */
        val wholeNumber: Boolean get() = unit == KBPS
    }

    fun isStallRow(row: CsvRow): Boolean =
        row.measurementType == "cdn_throughput" &&
            NoteFormat.token(row.notes, "stalled") == "1"

    /** A Netflix row counts as attempted unless it was skipped late
     *  (skipped=late). */
    fun attempted(row: CsvRow): Boolean =
        row.measurementType == "cdn_throughput" &&
            NoteFormat.token(row.notes, "skipped") != "late"

    /** Resolution label for a headline throughput; null below 1 Mbps. */
    fun resolution(mbps: Double): String? = when {
        mbps < MIN_RESOLUTION_MBPS -> null
        // Checked top-down and the first match wins, so 5 Mbps gives "1080p" and 1.5 Mbps gives
        // "SD".
        mbps >= 8 -> "4K"
        mbps >= 4 -> "1080p"
        mbps >= 2 -> "720p"
        else -> "SD"
    }

    /** Build the throughput card from the 1-connection and 4-connection
     *  medians (1-connection preferred). With [throttled] set, a reading of
     *  at most 4 Mbps is labelled as throttled. */
    fun card(
        x1Median: Double?,
        x4Median: Double?,
        attempted: Boolean,
        throttled: Boolean = false,
    ): Card? {
        // The 1-connection median wins when both exist. With neither, an attempted run gets an
        // "Unavailable" card with an empty unit, and otherwise there is no card at all.
        val mbps = x1Median ?: x4Median ?: return if (attempted) Card(null, "", UNAVAILABLE) else null
        // This applies to whichever median was chosen, including the 4-connection fallback.
        if (throttled && mbps <= 4.0) {
            val res = resolution(mbps)
            return if (res == null) {
                // Below 1 Mbps there is no resolution label, so the value is shown in kbps: 0.35
                // Mbps becomes 350 kbps.
                Card(mbps * 1000.0, KBPS, THROTTLED)
            } else {
                Card(mbps, "Mbps", "~$res, throttled")
            }
        }
        return if (x1Median != null) {
            Card(mbps, "Mbps", resolution(mbps)?.let { "~$it" })
        } else {
            // A 4-connection-only reading gets no resolution label.
            Card(mbps, "Mbps", "4 connections")
        }
    }

    /** Stall judgement for a phase's evidence (time cap reached, or the body
     *  received was near-empty). */
    fun isStall(ttfbMs: Double, windowS: Int, totalBytes: Long): Boolean =
        ttfbMs >= windowS * 1000.0 || totalBytes <= STALL_MAX_BYTES
}
