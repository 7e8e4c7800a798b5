package com.belreno.android.detection

import com.belreno.android.detection.DetectionConstants.GEO_FLOOR_MAX_PHANTOM_FRAC
import com.belreno.android.detection.DetectionConstants.GEO_FLOOR_MIN_SAMPLES
import com.belreno.android.detection.DetectionConstants.GEO_FLOOR_PCTL
import com.belreno.android.detection.DetectionConstants.GEO_HYSTERESIS_MS
import com.belreno.android.detection.DetectionConstants.GEO_MIN_SAMPLES
import com.belreno.android.detection.DetectionConstants.GEO_RTT_THRESHOLD_MS
import com.belreno.android.detection.DetectionConstants.GEO_WINDOW
import com.belreno.android.detection.DetectionConstants.PHANTOM_ICMP_MAX_RTT_MS

/**
 * Debounced GEO / satellite state.
 *
 * Inputs:
 *   - [recordIcmp] ICMP RTT samples (phantom readings kept only in the raw deque).
 *   - [recordHttpNonCanary] HTTP latency samples.
 *   - [setIcmpProxied] — when set and HTTP samples exist, HTTP becomes the window.
 *
 * The state flips only when the window median crosses the RTT threshold by at
 * least the hysteresis margin; a low floor in the raw window forces it off.
 */
class GeoDetector {
    var isGeo: Boolean = false
        private set

    // When true and HTTP samples exist, the window uses HTTP samples instead of ICMP.
    private var icmpProxied: Boolean = false

    fun setIcmpProxied(value: Boolean) {
        icmpProxied = value
        // Recompute the verdict so [isGeo] reflects the new window basis.
        reevaluate()
    }

    // Non-phantom ICMP RTT deque. Capped at [GEO_WINDOW].
    private val icmp = ArrayDeque<Double>()
    // Raw (phantom-inclusive) ICMP RTT deque for the floor check. Same cap.
    private val icmpRaw = ArrayDeque<Double>()

    // HTTP latency deque, capped at 50.
    private val httpNonCanary = ArrayDeque<Double>()

    /**
     * Record one ICMP RTT. A [phantom] reading goes only into the raw deque.
     */
    fun recordIcmp(rttMs: Double, phantom: Boolean = false) {
        // Every reading, phantom or not, enters the raw deque so the floor check can measure the
        // phantom fraction.
        push(icmpRaw, rttMs, GEO_WINDOW)
        if (!phantom) push(icmp, rttMs, GEO_WINDOW)
        reevaluate()
    }

    /** Record one HTTP latency RTT (non-canary target). */
    fun recordHttpNonCanary(rttMs: Double) {
        // Up to 50 samples are kept, but the window and the throttle fallback use only the last
        // 20.
        push(httpNonCanary, rttMs, 50)
        reevaluate()
    }

    /**
     * Median RTT over the current GEO signal window, or `null` until it has
     * [GEO_MIN_SAMPLES] samples.
     */
    fun windowMedianMs(): Double? {
        val w = medianWindow(); return if (w.size < GEO_MIN_SAMPLES) null else Percentiles.median(w)
    }

    /**
     * RTT for the throttle gate: the window median, falling back to the median of
     * the last [GEO_WINDOW] HTTP samples.
     */
    fun throttleRttMs(): Double? {
        // When the window is too short, this falls back to HTTP samples even if ICMP is not
        // proxied.
        windowMedianMs()?.let { return it }
        val tail = httpNonCanary.toList().takeLast(GEO_WINDOW)
        // Needs at least 5 HTTP samples, or the result is null.
        if (tail.size < GEO_MIN_SAMPLES) return null
        return Percentiles.median(tail)
    }

    /** HTTP is used as the window when ICMP is proxied and HTTP samples exist. */
    private fun proxiedWindow(): Boolean = icmpProxied && httpNonCanary.isNotEmpty()

    private fun medianWindow(): List<Double> =
        if (proxiedWindow()) httpNonCanary.toList().takeLast(GEO_WINDOW) else icmp.toList()

    private fun reevaluate() {
        val medianWin = medianWindow()
        // When proxied, the floor check runs on the HTTP window too, and any HTTP value under 5 ms
        // counts as phantom there.
        val phantomWin = if (proxiedWindow()) medianWin else icmpRaw.toList()
        isGeo = GeoDetector.update(isGeo, medianWin, phantomWin)
    }

    private fun push(buf: ArrayDeque<Double>, value: Double, cap: Int) {
        buf.addLast(value)
        while (buf.size > cap) buf.removeFirst()
    }

    companion object {
        /**
         * True iff the raw window has few phantom readings (fraction at most
         * [GEO_FLOOR_MAX_PHANTOM_FRAC]), at least [minSamples] non-phantom
         * readings, and their [GEO_FLOOR_PCTL] percentile is at or under
         * [GEO_RTT_THRESHOLD_MS] — a low floor that contradicts GEO.
         */
        fun geoFloorContradicts(rawWindow: List<Double>, minSamples: Int = GEO_FLOOR_MIN_SAMPLES): Boolean {
            if (rawWindow.isEmpty()) return false
            // Readings under 5 ms are phantom. Exactly 5.0 ms counts as non-phantom.
            val nonPhantom = rawWindow.filter { it >= PHANTOM_ICMP_MAX_RTT_MS }
            val phantomFrac = (rawWindow.size - nonPhantom.size).toDouble() / rawWindow.size
            if (phantomFrac > GEO_FLOOR_MAX_PHANTOM_FRAC) return false
            if (nonPhantom.size < minSamples) return false
            // A null percentile means no contradiction.
            val lowQuartile = Percentiles.percentile(nonPhantom, GEO_FLOOR_PCTL) ?: return false
            return lowQuartile <= GEO_RTT_THRESHOLD_MS
        }

        /**
         * Debounced state machine. [window] drives the median / hysteresis and
         * [floorWindow] gates the verdict via [geoFloorContradicts]. Defaults to [window].
         */
        fun update(
            currentIsGeo: Boolean,
            window: List<Double>,
            floorWindow: List<Double> = window,
        ): Boolean {
            // The floor check runs before the sample-count gate, so it can clear GEO while the
            // median window still has fewer than 5 samples.
            if (geoFloorContradicts(floorWindow)) return false
            // Too few samples keeps the current state, whatever it is.
            if (window.size < GEO_MIN_SAMPLES) return currentIsGeo
            val median = Percentiles.median(window) ?: return currentIsGeo
            val mostlyHigh = median > GEO_RTT_THRESHOLD_MS
            // The initial flip to GEO needs at least 8 samples.
            if (mostlyHigh && !currentIsGeo && window.size < 8) return currentIsGeo
            if (mostlyHigh != currentIsGeo) {
                // Against the 400 ms threshold, a median of 430 gives delta 30 and no flip, while
                // 460 gives 60 and flips on. Turning off needs a median of 350 or less.
                val delta = if (mostlyHigh) median - GEO_RTT_THRESHOLD_MS else GEO_RTT_THRESHOLD_MS - median
                if (delta >= GEO_HYSTERESIS_MS) return mostlyHigh
            }
            return currentIsGeo
        }
    }
}
