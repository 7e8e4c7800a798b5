/*
 * Holds the thresholds, sample minimums and window sizes the detectors read; GeoDetector uses the
 * PHANTOM and GEO values, with readings under 5 ms treated as phantom.
 */
package com.belreno.android.detection

/**
 * Tuning constants for the pure tracker logic.
 */
object DetectionConstants {

    // ICMP
    const val PHANTOM_ICMP_MAX_RTT_MS = 5.0

    // GeoDetector
    const val GEO_FLOOR_PCTL = 0.25
    const val GEO_FLOOR_MIN_SAMPLES = 8
    /**
     * With a full 20-sample raw window, one phantom reading gives 1/20 = 0.05, above 0.02, so any
     * phantom disables the floor check.
     */
    const val GEO_FLOOR_MAX_PHANTOM_FRAC = 0.02
    const val GEO_RTT_THRESHOLD_MS = 400.0
    /**
     * GeoDetector.update turns GEO on only at a median of 450 ms or more, and off only at 350 ms
     * or less.
     */
    const val GEO_HYSTERESIS_MS = 50.0
    const val GEO_MIN_SAMPLES = 5
    /**
     * Caps both ICMP deques; the HTTP window takes the last 20 of up to 50 samples.
     */
    const val GEO_WINDOW = 20

    // ICMP proxy detection
    const val ICMP_PROXY_MIN_HTTP = 5
    const val ICMP_PROXY_MIN_ICMP = 10
    const val ICMP_PROXY_ICMP_THRESHOLD_MS = 5.0
    const val ICMP_PROXY_HTTP_THRESHOLD_MS = 50.0
    const val ICMP_PROXY_RATIO = 50.0

    // ICMP filtered detection
    const val ICMP_FILTERED_MIN_ICMP_SAMPLES = 5
    const val ICMP_FILTERED_MIN_LOSS_PCT = 95.0
    const val ICMP_FILTERED_TRANSPORT_MIN_SAMPLES = 5
    const val ICMP_FILTERED_TRANSPORT_MAX_LOSS_PCT = 10.0

    // NO_INTERNET
    const val NO_INTERNET_WINDOW = 8
    const val NO_INTERNET_MIN_RESULTS = 4
    const val NO_INTERNET_MIN_PINGS = 3
    const val NO_INTERNET_MAX_LOSS_PCT = 50.0

    // PEP detectors
    const val PEP_MIN_SAMPLES = 10
    const val PEP_RATIO_THRESHOLD = 5.0
    const val PEP_EVIDENT_MIN_SAMPLES = 5
    const val PEP_EVIDENT_QUIC_TCP_RATIO = 35.0
}
