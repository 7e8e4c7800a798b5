package com.belreno.android.model

/**
 * Which throughput rows feed the run's download / upload headline.
 *
 * Only measured rows count (no `error` prefix, no `skipped=`, no unusable streams).
 * Download additionally leaves out the Akamai cross-check row. When both the TCP and
 * QUIC arms were seen and any TCP sample exists, the pool keeps only TCP samples.
 */
object HeadlineRates {
    const val AKAMAI_TARGET = "akamai"

    /** One throughput run's contribution: the rate, its wire arm (null when absent),
     *  the measurement epoch millis (from [CsvRow.timestampUtc]), and whether it came
     *  from the Akamai target. */
    data class Sample(
        val mbps: Double,
        val arm: String?,
        val epochMs: Long? = null,
        val akamai: Boolean = false,
    )

    fun downloadSample(row: CsvRow): Sample? {
        if (row.measurementType != "throughput_down" || !measured(row)) return null
        /**
         * Akamai rows carrying "fallback=" still count toward download.
         */
        if (isAkamaiCrossCheck(row)) return null
        return sampleOf(row, row.displayMbps())
    }

    fun uploadSample(row: CsvRow): Sample? {
        if (row.measurementType != "throughput_up" || !measured(row)) return null
        // Upload does not exclude Akamai rows.
        return sampleOf(row, row.throughputMbps.toDoubleOrNull())
    }

    /** An Akamai row that is not a fallback reading (no `fallback=` in its notes). */
    fun isAkamaiCrossCheck(row: CsvRow): Boolean =
        row.target == AKAMAI_TARGET && !row.notes.contains("fallback=")

    /** The wire's `arm=(tcp|quic)` token in the notes, or null when absent. */
    fun armOf(row: CsvRow): String? = ARM.find(row.notes)?.groupValues?.get(1)

    /** Reduce a run's samples to the pool the headline median is taken over. */
    fun pool(samples: List<Sample>, armsSeen: Set<String>): List<Sample> =
        if (armsSeen.contains(ARM_TCP) && armsSeen.contains(ARM_QUIC) && samples.any { it.arm == ARM_TCP }) {
            // Samples with no arm token are dropped here too.
            samples.filter { it.arm == ARM_TCP }
        } else {
            samples
        }

    private fun measured(row: CsvRow): Boolean {
        // "error" only counts at the start of the notes, while "skipped=" counts anywhere.
        if (row.notes.startsWith("error") || row.notes.contains("skipped=")) return false
        // A missing token counts as 0; a non-numeric or overflowing value also falls back to 0, so
        // the row still counts as measured.
        val unusable = UNUSABLE.find(row.notes)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        return unusable == 0
    }

    private fun sampleOf(row: CsvRow, mbps: Double?): Sample? {
        // The negated comparison also rejects NaN, besides zero and negatives.
        if (mbps == null || !(mbps > 0.0)) return null
        return Sample(mbps, armOf(row), TimestampFormat.parseEpochMillis(row.timestampUtc),
            row.target == AKAMAI_TARGET)
    }

    private val UNUSABLE = Regex("""(?:^|\s)unusable_streams=(\d+)(?:\s|$)""")
    /**
     * The token must be bounded by whitespace or the ends of the notes, so "xarm=tcp" and
     * "arm=tcpx" do not match.
     */
    private val ARM = Regex("""(?:^|\s)arm=(tcp|quic)(?:\s|$)""")
    private const val ARM_TCP = "tcp"
    private const val ARM_QUIC = "quic"
}
