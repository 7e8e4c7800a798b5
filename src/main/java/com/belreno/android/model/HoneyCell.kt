package com.belreno.android.model

/** One stored sample: its worst quality and whether it came from a speed test. */
data class HoneyCell(val worstQuality: QualityRating, val isSpeedTest: Boolean)
