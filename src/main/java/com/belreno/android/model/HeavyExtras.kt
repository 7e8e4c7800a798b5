package com.belreno.android.model

/**
 * Counts the heavy extras scheduled and started; `note` renders as "ran/scheduled".
 */
class HeavyExtras {
    var scheduled = 0; private set
    var ran = 0; private set

    /** The pause reason in effect at the previous decision, so a continuing pause is
     *  reported only once and the end of a pause is reported as resumed. */
    private var pausedFor: String? = null

    data class Decision(val run: Boolean, val event: String?)

    /** Called once per scheduled extra. Returns whether to run it and, when the pause
     *  state changed, the event to report. */
    fun decide(pause: String?): Decision {
        /**
         * Paused extras count as scheduled too, so they show as the gap between ran and scheduled
         * in note.
         */
        scheduled++
        if (pause != null) {
            // A changed reason, such as thermal then lowpower, is reported again, while a repeated
            // one is not.
            val log = pause != pausedFor
            pausedFor = pause
            return Decision(false, if (log) pause else null)
        }
        /**
         * For example, thermal, thermal, null yields the events thermal, none, then resumed.
         */
        val resumed = pausedFor != null
        pausedFor = null
        return Decision(true, if (resumed) REASON_RESUMED else null)
    }

    fun started() {
        ran++
    }

    val note: String get() = "$ran/$scheduled"

    companion object {
        const val REASON_THERMAL = "thermal"
        const val REASON_LOWPOWER = "lowpower"
        const val REASON_CAP = "cap"
        const val REASON_RESUMED = "resumed"

        /** Thermal state of severe or worse pauses first, then power-save mode. */
        fun pauseReason(thermalSevereOrWorse: Boolean, powerSave: Boolean): String? = when {
            // Thermal wins when both hold.
            thermalSevereOrWorse -> REASON_THERMAL
            powerSave -> REASON_LOWPOWER
            else -> null
        }
    }
}
