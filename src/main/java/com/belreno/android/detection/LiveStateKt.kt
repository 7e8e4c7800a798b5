@file:JvmName("LiveStateKt")

package com.belreno.android.detection

import com.belreno.android.model.QualityRating

/**
 * The honeycomb color decision: BROKEN when no-internet is active or no update
 * arrived within the stale cutoff, otherwise the overall rating from headline
 * latency and loss.
 */
fun honeycombColor(snapshot: LiveSnapshot, secondsSinceLastUpdate: Double): QualityRating =
    if (snapshot.noInternet || secondsSinceLastUpdate > STALE_CUTOFF_SEC) QualityRating.BROKEN
    else QualityRating.overall(
        latencyMs = snapshot.headlineLatencyMs,
        lossPct = snapshot.headlineLossPct,
        downloadMbps = null,
        uploadMbps = null,
        isGeo = snapshot.isGeo,
    )

/** Seconds without an update after which the honeycomb shows BROKEN. */
const val STALE_CUTOFF_SEC = 4.0
