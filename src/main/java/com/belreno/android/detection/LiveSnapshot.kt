package com.belreno.android.detection

import com.belreno.android.model.QualityRating

/** Live quick-signal payload. */
data class LiveSnapshot(
    val isGeo: Boolean,
    val isPep: Boolean,
    val isIcmpProxied: Boolean,
    val noInternet: Boolean,
    val headlineLatencyMs: Double?,
    val lossPct: Double?,
    val downMbps: Double?,
    val upMbps: Double?,
    // Raw latest RTT, as opposed to the median headline figure.
    val latestRttMs: Double?,
    val pingSamples: Int,
    val lossCount: Int,
    val speedTestCount: Int,
    val quality: QualityRating,
    val linkClass: String,

    // Optional live micro-signals.
    val dnsMs: Double? = null,
    val tcpMs: Double? = null,
    val rssiDbm: Int? = null,
    val wifiConnected: Boolean? = null,
    val warnings: List<String> = emptyList(),

    // Timestamp of the most recent loss observation.
    val lastLossChangeEpochMs: Long? = null,

    // Capture time per metric.
    val metricUpdatedAt: Map<String, Long> = emptyMap(),

    // Raw median over the unfiltered RTT samples; null when not reported.
    val honestRttMedianMs: Double? = null,

    // Live carrier name (null when unresolved).
    val providerLabel: String? = null,

    // When set, icmpFilteredLossPct is the loss figure to show instead of lossPct.
    val icmpFiltered: Boolean = false,
    val icmpFilteredLossPct: Double? = null,

    // Update count of the representative-success flow.
    val representativeUpdates: Long = 0L,

    // True while the latest no-internet figure was vetoed.
    val noInternetVetoed: Boolean = false,

    // Number of throughput tests behind the current speed figures.
    val downloadTests: Int = 0,
    val uploadTests: Int = 0,

    val quicBlocked: Boolean = false,
    val videoThrottled: Boolean = false,
    val netflixThrottledTag: Boolean = false,

    // Presentation override for the hero badge only.
    val badgeQuality: QualityRating? = null
) {
    /**
     * The headline loss number: icmpFilteredLossPct when icmpFiltered is set and the value is
     * present, otherwise lossPct.
     */
    val headlineLossPct: Double?
        get() = if (icmpFiltered && icmpFilteredLossPct != null) icmpFilteredLossPct else lossPct
}
