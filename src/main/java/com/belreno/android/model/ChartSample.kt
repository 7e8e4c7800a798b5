package com.belreno.android.model

/** One probe's contribution to the trends chart. */
data class ChartSample(
    val elapsedMs: Long,
    val probeType: String,
    val target: String,
    val loss: Boolean,
    /** Round-trip time in ms; may be null. */
    val rttMs: Double?,
    val suppressedLoss: Boolean,
)
