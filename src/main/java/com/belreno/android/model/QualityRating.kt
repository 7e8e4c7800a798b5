/*
 * Rates network metrics on a six-level scale ordered from best to worst, so a higher ordinal means
 * worse quality. Each metric has its own thresholds. overall takes the worst rating among the
 * metrics that are present, and explanation reports the first metric that set that worst rating.
 */
package com.belreno.android.model

import com.belreno.android.detection.DetectionConstants

enum class QualityRating {
    SUPERIOR, EXCELLENT, GOOD, FAIR, IMPAIRED, BROKEN;

    /**
     * Capitalizes only the first letter, so IMPAIRED becomes "Impaired".
     */
    val wireLabel: String get() = name.lowercase().replaceFirstChar { it.uppercase() }

    companion object {
        /** Geo latency is rated on wider tiers than local latency. */
        fun rateLatency(ms: Double?, isGeo: Boolean): QualityRating? {
            ms ?: return null
            // Geo tiers never return SUPERIOR or EXCELLENT and use inclusive bounds. For example,
            // 800 ms is FAIR for geo but BROKEN for local.
            return if (isGeo) when {
                ms <= 700 -> GOOD
                ms <= 900 -> FAIR
                ms <= 1200 -> IMPAIRED
                else -> BROKEN
            } else when {
                ms < 20 -> SUPERIOR
                ms < 50 -> EXCELLENT
                ms < 100 -> GOOD
                ms < 200 -> FAIR
                ms < 500 -> IMPAIRED
                else -> BROKEN
            }
        }

        fun rateLoss(pct: Double?): QualityRating? {
            pct ?: return null
            return when {
                pct < 0.1 -> SUPERIOR
                pct < 0.5 -> EXCELLENT
                pct < 1.0 -> GOOD
                pct < 5.0 -> FAIR
                pct < 10.0 -> IMPAIRED
                else -> BROKEN
            }
        }

        fun rateDownload(mbps: Double?): QualityRating? {
            mbps ?: return null
            return when {
                mbps >= 200 -> SUPERIOR
                mbps >= 100 -> EXCELLENT
                mbps >= 25 -> GOOD
                mbps >= 12 -> FAIR
                mbps >= 3 -> IMPAIRED
                else -> BROKEN
            }
        }

        fun rateUpload(mbps: Double?): QualityRating? {
            mbps ?: return null
            return when {
                mbps >= 100 -> SUPERIOR
                mbps >= 25 -> EXCELLENT
                mbps >= 3 -> GOOD
                mbps >= 1 -> FAIR
                mbps >= 0.5 -> IMPAIRED
                else -> BROKEN
            }
        }

        /**
         * maxOrNull picks the worst rating by ordinal and defaults to GOOD when every input is
         * null. For example, 30 ms latency (EXCELLENT) and 2% loss (FAIR) give FAIR.
         */
        fun overall(
            latencyMs: Double?,
            lossPct: Double?,
            downloadMbps: Double?,
            uploadMbps: Double? = null,
            isGeo: Boolean = false,
        ): QualityRating =
            listOfNotNull(
                rateLatency(latencyMs, isGeo),
                rateLoss(lossPct),
                rateDownload(downloadMbps),
                rateUpload(uploadMbps),
            ).maxOrNull() ?: GOOD

        fun explanation(
            latencyMs: Double?,
            lossPct: Double?,
            downloadMbps: Double?,
            uploadMbps: Double? = null,
            isGeo: Boolean = false,
        ): String {
            val overall = overall(latencyMs, lossPct, downloadMbps, uploadMbps, isGeo)
            // GOOD or better, including the all-null default, gives the generic message.
            if (overall == SUPERIOR || overall == EXCELLENT || overall == GOOD) return "all metrics within normal range"
            // Checks loss, then latency, download and upload, and reports the first whose rating
            // equals the overall one. If loss and latency are both IMPAIRED, the loss text wins.
            return when {
                rateLoss(lossPct) == overall && lossPct != null -> "packet loss was %.1f%% during testing".format(lossPct)
                rateLatency(latencyMs, isGeo) == overall && latencyMs != null -> "median latency was ${latencyMs.toInt()}ms"
                rateDownload(downloadMbps) == overall && downloadMbps != null -> "download speed was %.1f Mbps".format(downloadMbps)
                rateUpload(uploadMbps) == overall && uploadMbps != null -> "upload speed was %.1f Mbps".format(uploadMbps)
                else -> "some metrics were below normal"
            }
        }

        /**
         * Only values strictly above the threshold count as geo, so a value equal to it is rated
         * as local.
         */
        fun isGeoLatency(ms: Double): Boolean = ms > DetectionConstants.GEO_RTT_THRESHOLD_MS
    }
}
