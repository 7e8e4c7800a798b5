package com.belreno.android.probes

/**
 * Slow the speed sampler's progress push so a fast link stays readable.
 *
 * The first and last samples are always forwarded. In between, a sample is
 * forwarded once the sample after it lies more than [intervalMs] past the last
 * forwarded one, and the spacing re-anchors at the forwarded sample.
 *
 * Pure and stateless: feed it a finished run's samples, get the forwarded ones.
 */
object SpeedSampleCadence {

    /** Minimum gap between forwarded samples, in milliseconds. */
    const val INTERVAL_MS: Double = 100.0

    /**
     * Thin a run's `(elapsedMs, bytes)` samples to roughly [intervalMs] spacing.
     * The first and last samples are always kept.
     *
     * The spacing anchor is the last forwarded sample, not the previous raw one.
     */
    fun thin(
        samples: List<Pair<Double, Long>>,
        intervalMs: Double = INTERVAL_MS,
    ): List<Pair<Double, Long>> {
        // Lists of two or fewer samples are returned as the same instance, not a copy.
        if (samples.size <= 2) return samples  // nothing to thin
        val out = ArrayList<Pair<Double, Long>>(minOf(samples.size, 64))
        out.add(samples[0])
        var lastMs = samples[0].first
        for (i in 1 until samples.size - 1) {
            // The test uses the next sample's time. With an interval of 100, samples at 0, 40, 80
            // and 130 ms give 0, 80 and 130.
            if (samples[i + 1].first - lastMs > intervalMs) {
                out.add(samples[i])
                lastMs = samples[i].first
            }
        }
        // The last sample is always added, even when it lies within the interval of the previous
        // forwarded one.
        out.add(samples.last())
        return out
    }
}
