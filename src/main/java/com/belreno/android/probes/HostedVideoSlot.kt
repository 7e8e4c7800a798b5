package com.belreno.android.probes

/**
 * The settle rule for one slot of the hosted-video probe.
 */
object HostedVideoSlot {

    /**
     * The skip reasons that do not cascade: a row skipped for one of these leaves the phases
     * still owed as they are.
     */
    val A_AFTER_F_FAILURE: Set<String> = setOf("timeout", "error")

    /** Suffix appended to the player version reported to the hosted-video server. */
    const val A_ALWAYS_MARKER = "+aalways"

    /** The version the hosted-video server sees, marker included. */
    fun playerVersion(media3Version: String): String = media3Version + A_ALWAYS_MARKER

    /**
     * A row's values after settling, together with the skip reason that cascades to the phases
     * still owed (null = nothing cascades).
     */
    data class Settled(
        val values: Map<String, String>,
        val cascade: String?,
        /** True when a disabled first phase hands its run back. */
        val handBackRun: Boolean,
    )

    /**
     * The one place a row's disabled/skipped translation happens:
     *
     *  - `disabled` -> cascades `disabled`; on the first phase the row drops `hv_run_idx` and the
     *    run is handed back.
     *  - any other `skipped` -> cascades that reason, unless it is one of [A_AFTER_F_FAILURE].
     *
     * Anything else passes through untouched.
     */
    fun settle(values: Map<String, String>, disabled: Boolean, firstPhase: Boolean): Settled =
        if (disabled) {
            /**
             * On the first phase the row loses hv_run_idx and handBackRun is true. Later phases
             * keep the key but still cascade "disabled".
             */
            Settled(if (firstPhase) values - "hv_run_idx" else values, "disabled", firstPhase)
        } else {
            val skipped = values["skipped"]
            // A "timeout" or "error" reason stays on the row but cascades nothing. A row without a
            // "skipped" key also cascades nothing.
            Settled(values, skipped?.takeIf { it !in A_AFTER_F_FAILURE }, false)
        }
}
