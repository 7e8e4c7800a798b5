package com.belreno.android.detection

/**
 * Statistics helpers.
 */
object Percentiles {
    /** Sorted-window median; average of the two middles for even counts
     * (null for empty). */
    fun median(values: List<Double>): Double? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        val half = sorted.size / 2
        return if (sorted.size % 2 == 0) (sorted[half - 1] + sorted[half]) / 2.0
        else sorted[half]
    }

    /**
     * Linear interpolation between neighboring ranks, rounded to one
     * decimal. Returns null for an empty list.
     */
    fun percentile(values: List<Double>, p: Double): Double? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        if (sorted.size == 1) return sorted[0]
        // Rank runs from 0 to size-1. With 10 values and p=0.5, rank 4.5 interpolates halfway
        // between sorted[4] and sorted[5].
        val rank = p * (sorted.size - 1)
        val lo = rank.toInt()
        // Clamped so that p=1.0 never indexes past the last element.
        val hi = minOf(lo + 1, sorted.size - 1)
        val frac = rank - lo
        return Math.round((sorted[lo] + frac * (sorted[hi] - sorted[lo])) * 10) / 10.0
    }
}
