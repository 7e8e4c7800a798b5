package com.belreno.android.detection

import com.belreno.android.model.CsvRow
import com.belreno.android.model.WaveBudget

/**
 * Pure, JVM-testable proof that traffic genuinely reached an internet target.
 */
object InternetProof {

    /** How recent a proof must be to veto a verdict. */
    const val WINDOW_MS = 60_000L

    // speed_sample.notes is `cum_bytes=<int> dir=down`. The boundary before `cum_bytes` stays
    // required: omitting it would let a `bytes_cum_bytes=N` token falsely prove.
    private val CUM_BYTES = Regex("(?:^|\\s)cum_bytes=(\\d+)")

    /** Does this single row prove genuine target-path traffic? Pure function of the row + notes. */
    fun proves(row: CsvRow): Boolean {
        val notes = row.notes
        // Unknown types never prove, and http needs lossBool to be exactly "0". For speed_sample,
        // dir=down must follow a space, and a byte count too long for a Long parses as null and
        // fails.
        return when (row.measurementType) {
            "http" -> row.lossBool == "0"
            "hosted_video", "hosted_video_sample" ->
                WaveBudget.parseBytesNote(notes) > 0L
            "throughput_down", "cdn_throughput" ->
                !notes.startsWith("error") && WaveBudget.parseBytesNote(notes) > 0L
            "throughput_up" ->
                !notes.startsWith("error") && !notes.contains("skipped=") &&
                    WaveBudget.parseBytesNote(notes) > 0L
            // Download-direction sample with a positive cumulative byte count.
            "speed_sample" ->
                notes.contains(" dir=down") && (CUM_BYTES.find(notes)?.groupValues?.get(1)?.toLongOrNull() ?: 0L) > 0
            else -> false
        }
    }

    /** True when both timestamps are known and the last proof is within [WINDOW_MS] of now. */
    fun vetoes(lastProofEpochMs: Long?, nowEpochMs: Long?): Boolean {
        val last = lastProofEpochMs ?: return false
        val now = nowEpochMs ?: return false
        // The bound is inclusive, so a proof exactly 60 000 ms old still vetoes, as does one
        // stamped after now.
        return now - last <= WINDOW_MS
    }
}
