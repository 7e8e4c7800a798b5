package com.belreno.android.model

/**
 * Headline throughput samples per direction, oldest dropped once a direction holds more
 * than [max]. Also tracks every arm seen, which [HeadlineRates.pool] uses when pooling.
 */
class HeadlineRatesPool(private val max: Int = Int.MAX_VALUE) {
    private val downloads = ArrayDeque<HeadlineRates.Sample>()
    private val uploads = ArrayDeque<HeadlineRates.Sample>()
    private val armsSeen = LinkedHashSet<String>()

    fun ingest(row: CsvRow): HeadlineRates.Sample? {
        // Rows of any other type return null before their arm is recorded, so only throughput rows
        // add to the arms seen.
        val (pool, sample) = when (row.measurementType) {
            "throughput_down" -> downloads to HeadlineRates.downloadSample(row)
            "throughput_up" -> uploads to HeadlineRates.uploadSample(row)
            else -> return null
        }
        // The arm is recorded even when the row yields no sample.
        HeadlineRates.armOf(row)?.let { armsSeen += it }
        if (sample != null) {
            // With the default max this never trims. With max 3, a fourth sample evicts the
            // oldest.
            pool.addLast(sample); while (pool.size > max) pool.removeFirst()
        }
        return sample
    }

    /** Download samples, optionally filtered by [keep], pooled across the arms seen. */
    fun downloadSamples(keep: ((HeadlineRates.Sample) -> Boolean)? = null): List<HeadlineRates.Sample> =
        HeadlineRates.pool(if (keep == null) downloads.toList() else downloads.filter(keep), armsSeen)

    fun downloadValues(): List<Double> = downloadSamples().map { it.mbps }
    fun uploadValues(): List<Double> = HeadlineRates.pool(uploads.toList(), armsSeen).map { it.mbps }

    fun clear() {
        downloads.clear(); uploads.clear(); armsSeen.clear()
    }
}
