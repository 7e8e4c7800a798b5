/*
 * Describes each capture mode with a nominal duration in seconds, a short label, a token, a
 * test-mix description and a cellular data estimate; CONTINUOUS carries 0 because it has no fixed
 * length.
 */
package com.belreno.android.model

/**
 * How much survey work a single capture does. [CONTINUOUS] has no fixed
 * duration and loops.
 */
enum class CaptureMode(val durationSeconds: Long) {
    LIGHTNING(60),
    STANDARD(300),
    EXTENDED(1800),
    CONTINUOUS(0);

    val shortLabel: String get() = when (this) {
        LIGHTNING -> "⚡"
        STANDARD -> "5m"
        EXTENDED -> "30m"
        CONTINUOUS -> "∞"
    }

    val token: String get() = when (this) {
        LIGHTNING -> "lightning"
        STANDARD -> "standard"
        EXTENDED -> "extended"
        CONTINUOUS -> "continuous"
    }

    fun isAgendaDriven(): Boolean = this == LIGHTNING

    /**
     * Only LIGHTNING is agenda-driven, so only LIGHTNING with isGeo true reports 100 seconds
     * instead of 60; every other case returns durationSeconds, including 0 for CONTINUOUS.
     */
    fun estimatedSeconds(isGeo: Boolean): Long =
        if (isAgendaDriven() && isGeo) 100 else durationSeconds

    /**
     * Only CONTINUOUS with heavy true switches to the heavy figure; STANDARD with heavy true still
     * gets "~250–800 MB".
     */
    fun cellularEstimate(heavy: Boolean): String =
        if (this == CONTINUOUS && heavy) HEAVY_CELLULAR_ESTIMATE else cellularEstimate

    companion object {
        const val HEAVY_CELLULAR_ESTIMATE = "~3.5 GB an hour"

        // The legacy name "QUICK" maps to LIGHTNING.
        fun fromName(name: String?): CaptureMode? =
            if (name == "QUICK") LIGHTNING else entries.firstOrNull { it.name == name }
    }

    val modeDescription: String get() = when (this) {
        LIGHTNING   -> "2 speed tests, 1 video test"
        STANDARD    -> "5 speed tests, 1 video test"
        EXTENDED    -> "11 speed tests, 7 video tests"
        CONTINUOUS  -> "22 speed tests, 14 video tests per hour"
    }

    /**
     * The fallback figure returned by cellularEstimate(heavy) whenever the heavy CONTINUOUS case
     * does not apply.
     */
    val cellularEstimate: String get() = when (this) {
         LIGHTNING   -> "~150\u2013400 MB"
         STANDARD    -> "~250\u2013800 MB"
         EXTENDED    -> "~0.8\u20132 GB"
          CONTINUOUS  -> "~2.5 GB an hour"
    }
}
