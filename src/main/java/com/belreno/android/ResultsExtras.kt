package com.belreno.android

/**
 * The results facts that are not throughput samples: test counts, the forced video startup median
 * ([videoStartupMs], null when no forced run reported one) and the rung it played ([videoRung]).
 */
data class ResultsExtras(
    val netflixTests: Int,
    val videoTests: Int,
    val videoStartupMs: Double?,
    val videoRung: String?,
    val netflixAttempted: Boolean,
)
