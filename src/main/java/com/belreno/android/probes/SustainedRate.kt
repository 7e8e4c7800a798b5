package com.belreno.android.probes

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Post-process raw Speed Test byte-progress into the big-number sustained rate.
 *
 * Three pure stages: merge each stream's cumulative-byte samples into one
 * time-ordered sequence, roll a 250 ms-windowed instantaneous-rate curve, then
 * take the median of that curve's steady state (after warm-up) as the displayed
 * Mbps.
 */
object SustainedRate {

    // Rolling-rate window and its guardrails.
    /** Target instantaneous-rate window, in milliseconds. */
    const val WINDOW_MS: Double = 250.0
    /** Minimum samples a window must span before a rate is computed. */
    const val WINDOW_MIN_SAMPLES: Int = 3
    /** Minimum time a window must span, in milliseconds. */
    const val WINDOW_MIN_DT_MS: Double = 50.0
    /** Fraction of the run treated as warm-up and excluded from steady state. */
    const val WARMUP_FRAC: Double = 0.30
    /** Maximum points kept after downsampling the rolled curve. */
    const val DOWNSAMPLE_TARGET: Int = 60

    // ---------------------------------------------------------------- stage 1

    /**
     * Merge per-stream cumulative-byte samples into one combined sequence.
     *
     * Each stream's samples are `(elapsedMs, cumulativeBytesOnStream)`,
     * cumulative within its own stream. Interleave all streams, sort by timestamp
     * (stable, so ties keep their relative order), and at every sample emit
     * `(timestampMs, sum of each stream's latest cumulative bytes)`.
     */
    fun mergeStreamSamples(streams: List<List<Pair<Double, Long>>>): List<Pair<Double, Long>> {
        data class Ev(val t: Double, val sid: Int, val b: Long)

        val events = ArrayList<Ev>()
        for ((sid, cum) in streams.withIndex()) {
            for ((ts, total) in cum) {
                events.add(Ev(ts, sid, total))
            }
        }
        events.sortBy { it.t } // stable: ties keep their relative order

        // Track the latest cumulative total of each stream and emit the sum across
        // all streams at every global sample.
        val totals = LongArray(streams.size)
        val merged = ArrayList<Pair<Double, Long>>(events.size)
        for (s in events) {
            // A stream with no samples yet counts as 0 in the sum. With A(10 ms, 100), B(20 ms,
            // 50) and A(30 ms, 300), the output is (10, 100), (20, 150), (30, 350).
            totals[s.sid] = s.b
            merged.add(s.t to totals.sum())
        }
        return merged
    }

    // ------------------------------------------------- sustained-rate headline

    /**
     * Compute the big-number sustained download rate (Mbps).
     *
     * Roll a window-averaged instantaneous rate curve across the merged timeline
     * and headline the median of the curve's steady-state (post-warm-up) region —
     * robust to the startup ramp and any tail/cliff. Falls back to the
     * whole-transfer mean `total_bytes*8 / elapsed` if the curve is unavailable or
     * the steady-state median is non-positive.
     */
    fun sustainedDisplayMbps(merged: List<Pair<Double, Long>>): Double {
        // With fewer than two samples or a zero span there is no rate, so the result is 0.0.
        if (merged.size < 2) return 0.0
        val elapsedS = (merged.last().first - merged.first().first) / 1000.0
        if (elapsedS <= 0) return 0.0
        // This is the whole-run mean. For example, 1,250,000 bytes over 1 s gives 10 Mbps.
        val dlMbps = (merged.last().second - merged.first().second) * 8 / (elapsedS * 1_000_000)

        val curveRaw = rollingMbpsCurve(merged)
        val curve = if (curveRaw.isEmpty()) emptyList() else downsampleCurve(curveRaw)
        val dlSustained = if (curve.isNotEmpty()) detectSteadyStateMedian(curve) else null

        // Only a null median or one that compares ≤ 0 falls back to the whole-run mean.
        return if (dlSustained != null && !(dlSustained <= 0.0)) dlSustained else dlMbps
    }

    // ---------------------------------------------------------------- stage 2

    /**
     * Roll the sliding-window instantaneous-rate curve.
     *
     * Input is the merged `(elapsedMs, cumulativeBytes)` series. Output is
     * `(elapsedSeconds, windowMbps)`.
     */
    fun rollingMbpsCurve(cumulative: List<Pair<Double, Long>>): List<Pair<Double, Double>> {
        val n = cumulative.size
        if (n < 2) return emptyList()

        val ts = cumulative.map { it.first }
        val cum = cumulative.map { it.second }

        val out = ArrayList<Pair<Double, Double>>(n)

        // Two-pointer sliding window: for each end index `hi`, walk `lo` forward
        // only as far as `ts(lo) >= t-WINDOW_MS`.
        var lo = 0
        for (hi in 0 until n) {
            val t = ts[hi]
            val target = t - WINDOW_MS
            // The timestamps must be non-decreasing. lo only moves forward, so the whole pass
            // stays linear.
            while (lo < hi && ts[lo] < target) lo++
            var lo2 = lo
            // Enforce the minimum window span: widen the window backwards until it
            // holds enough samples and covers enough time.
            while (lo2 > 0 && (hi - lo2 + 1) < WINDOW_MIN_SAMPLES) lo2--
            while (lo2 > 0 && (t - ts[lo2]) < WINDOW_MIN_DT_MS) lo2--
            val dt = t - ts[lo2]
            // At hi = 0, and wherever timestamps repeat back to index 0, dt is 0. That point is
            // skipped rather than divided by zero.
            if (dt <= 0) continue
            // For example, 312,500 bytes over a 250 ms window gives 10 Mbps.
            val mbps = (cum[hi] - cum[lo2]) * 8 / (dt / 1000.0) / 1_000_000
            out.add((t / 1000.0) to mbps)
        }
        return out
    }

    /**
     * Bound the curve to at most [DOWNSAMPLE_TARGET] points: average time and
     * median Mbps inside each equal-elapsed-time bucket.
     */
    fun downsampleCurve(curve: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
        if (curve.isEmpty()) return emptyList()
        if (curve.size <= DOWNSAMPLE_TARGET) {
            // Short curves are still rounded, to 3 decimals for time and 2 for Mbps, so both
            // branches return the same precision.
            return curve.map { (t, m) -> pyRound(t, 3) to pyRound(m, 2) }
        }

        val t0 = curve.first().first
        val t1 = curve.last().first
        val span = t1 - t0
        if (span <= 0) {
            return listOf(pyRound(t0, 3) to pyRound(curve.last().second, 2))
        }

        // For example, a span of 12 s gives 0.2 s bins. The point at t1 would land in index 60, so
        // it is clamped to 59.
        val binW = span / DOWNSAMPLE_TARGET
        val binsMbps = Array(DOWNSAMPLE_TARGET) { ArrayList<Double>() }
        val binsT = Array(DOWNSAMPLE_TARGET) { ArrayList<Double>() }
        for ((t, m) in curve) {
            val idx = minOf(
                DOWNSAMPLE_TARGET - 1,
                ((t - t0) / binW).toInt(),
            )
            binsMbps[idx].add(m)
            binsT[idx].add(t)
        }

        val kept = ArrayList<Pair<Double, Double>>()
        for (i in 0 until DOWNSAMPLE_TARGET) {
            // Empty buckets are dropped, so the result can have fewer than DOWNSAMPLE_TARGET
            // points.
            if (binsMbps[i].isEmpty()) continue
            val sortedMbps = binsMbps[i].sorted()
            // For an even count this takes the upper of the two middle values.
            val med = sortedMbps[sortedMbps.size / 2]
            val avgT = binsT[i].sum() / binsT[i].size
            kept.add(pyRound(avgT, 3) to pyRound(med, 2))
        }
        return kept
    }

    /**
     * The headline number: the median of the curve's steady-state region (after
     * [WARMUP_FRAC] warm-up), robust to the startup ramp and the tail/cliff.
     */
    fun detectSteadyStateMedian(curve: List<Pair<Double, Double>>): Double? {
        if (curve.isEmpty()) return null
        val t0 = curve.first().first
        val t1 = curve.last().first
        val span = t1 - t0
        if (span <= 0) return null
        // For example, a curve spanning 0.25 to 10.25 s has its cut at 3.25 s.
        val cut = t0 + WARMUP_FRAC * span
        val tail = curve.filter { it.first >= cut }.map { it.second }
        // With fewer than two steady-state points the result is null, and the caller falls back to
        // the mean.
        if (tail.size < 2) return null
        val sorted = tail.sorted()
        return sorted[sorted.size / 2]
    }

    /** Python `round(x, n)` (banker's rounding); NaN and infinities pass through. */
    internal fun pyRound(x: Double, n: Int): Double {
        if (x.isNaN() || x.isInfinite()) return x
        // BigDecimal(x) uses the exact binary value, so 2.675, which is stored slightly below
        // itself, rounds to 2.67 just as Python does.
        return BigDecimal(x).setScale(n, RoundingMode.HALF_EVEN).toDouble()
    }
}
