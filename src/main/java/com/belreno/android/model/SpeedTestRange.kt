package com.belreno.android.model

/**
 * A speed test's time range in milliseconds.
 *
 * @property startMs the test's start
 * @property endMs the test's end, or null when not known
 */
data class SpeedTestRange(val startMs: Long, val endMs: Long? = null)
