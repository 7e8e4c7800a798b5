package com.belreno.android.model

import com.belreno.android.detection.LiveSnapshot

/**
 * Summary of a completed capture.
 *
 * @property icmpFilteredLossPct ICMP-filtered loss percentage; `null` when
 *   the capture was not ICMP-filtered or the value is unavailable.
 */
data class CaptureSummary(
    val captureId: String,
    val filename: String,
    val startedAtEpochMs: Long,
    val durationSeconds: Long,
    val mode: String,
    val location: String,
    val network: String,
    val pingCount: Int,
    val lossCount: Int,
    val medianLatencyMs: Double?,
    val lastDownloadMbps: Double?,
    val lastUploadMbps: Double?,
    val isGeo: Boolean,
    val isTruncated: Boolean,
    val qualityRating: String?, // QualityRating name, if any
    val icmpFilteredLossPct: Double? = null
) {
    /** Loss percentage: the ICMP-filtered value when present, otherwise lost pings over all pings. */
    val lossPct: Double
        get() = icmpFilteredLossPct
            ?: if (pingCount > 0) lossCount.toDouble() / pingCount * 100.0 else 0.0

    /**
     * Null when no rating is stored or the name matches no QualityRating constant; valueOf throws
     * on an unknown name and runCatching turns that into null.
     */
    val quality: QualityRating?
        get() = qualityRating?.let { runCatching { QualityRating.valueOf(it) }.getOrNull() }

    /** Shareable results URL for this capture. */
    fun resultsUrl(): String = ResultsUrl.forCapture(captureId)

    /**
     * Null location and network become empty strings. The ICMP-filtered loss is kept only when the
     * snapshot reports ICMP filtering, so lossPct otherwise falls back to lost over total pings.
     */
    companion object {
        /**
         * Derive the summary from a finished capture's final dashboard
         * snapshot.
         */
        fun fromCapture(
            captureId: String,
            filename: String,
            startedAtEpochMs: Long,
            durationSeconds: Long,
            mode: String,
            location: String?,
            network: String?,
            snapshot: LiveSnapshot,
            truncated: Boolean
        ): CaptureSummary = CaptureSummary(
            captureId = captureId,
            filename = filename,
            startedAtEpochMs = startedAtEpochMs,
            durationSeconds = durationSeconds,
            mode = mode,
            location = location.orEmpty(),
            network = network.orEmpty(),
            pingCount = snapshot.pingSamples,
            lossCount = snapshot.lossCount,
            medianLatencyMs = snapshot.headlineLatencyMs,
            lastDownloadMbps = snapshot.downMbps,
            lastUploadMbps = snapshot.upMbps,
            isGeo = snapshot.isGeo,
            isTruncated = truncated,
            qualityRating = snapshot.quality.name,
            icmpFilteredLossPct = snapshot.icmpFilteredLossPct.takeIf { snapshot.icmpFiltered }
        )
    }
}
