package com.belreno.android

/** Snapshot of the Netflix throughput samples (Mbps): plain OCA runs and the x4 runs. */
data class ThroughputSamples(
    val netflix: List<Double>,
    val netflixX4: List<Double>,
)
