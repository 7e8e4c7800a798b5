package com.belreno.android.model

import com.belreno.android.detection.Percentiles

/**
 * Live readings for the results strip, derived from capture CSV rows: the Netflix CDN test count
 * and whether one was attempted, the count of hosted-video runs, and the median and rung of
 * forced-phase video startups.
 */
class ResultsTally {
    var netflixTests: Int = 0
        private set
    var netflixAttempted: Boolean = false
        private set

    /**
     * A set, so repeated rows from the same run count once.
     */
    private val videoRuns = mutableSetOf<String>()
    private val forcedStartupMs = mutableListOf<Double>()

    /** Distinct hosted-video runs with a positive startup time. */
    val videoTests: Int get() = videoRuns.size

    val forcedStartupMedianMs: Double? get() = Percentiles.median(forcedStartupMs)

    /** The rung label of the most recent forced startup. */
    var forcedRung: String? = null
        private set

    fun ingest(row: CsvRow) {
        when (row.measurementType) {
            "cdn_throughput" -> {
                // Rows marked as skipped are not counted.
                if (noteValue(row.notes, "skipped") == null) netflixTests++
                if (NetflixResult.attempted(row)) netflixAttempted = true
            }
            "hosted_video" -> {
                // For hosted_video rows, the rttMs column holds the startup time.
                val startup = row.rttMs.toDoubleOrNull()
                // The negated comparison also rejects NaN, along with zero and negative times.
                if (startup == null || !(startup > 0)) return
                // Count runs, not rows; fall back to the timestamp when no run index is present.
                videoRuns.add(noteValue(row.notes, "hv_run_idx") ?: row.timestampUtc)
                if (noteValue(row.notes, "phase") == "F") {
                    // Once 500 samples are kept, later ones are dropped, so the median reflects
                    // only the earliest 500.
                    if (forcedStartupMs.size < MAX_SAMPLES) forcedStartupMs.add(startup)
                    // A forced row without hv_rung keeps the previous rung.
                    noteValue(row.notes, "hv_rung")?.let { forcedRung = it }
                }
            }
        }
    }

    /**
     * Clears every reading, including the rung.
     */
    fun reset() {
        netflixTests = 0
        netflixAttempted = false
        videoRuns.clear()
        forcedStartupMs.clear()
        forcedRung = null
    }

    companion object {
        // Cap on stored forced startup samples.
        private const val MAX_SAMPLES = 500

        /** Only these two measurement types are tallied. */
        fun wants(row: CsvRow): Boolean =
            row.measurementType == "cdn_throughput" || row.measurementType == "hosted_video"

        private fun noteValue(notes: String, key: String): String? = NoteFormat.token(notes, key)
    }
}
