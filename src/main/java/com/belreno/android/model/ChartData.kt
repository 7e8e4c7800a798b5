package com.belreno.android.model

/**
 * Data for the trends chart: the probe samples and the speed-test ranges.
 */
data class ChartData(
    val samples: List<ChartSample> = emptyList(),
    val ranges: List<SpeedTestRange> = emptyList(),
)
