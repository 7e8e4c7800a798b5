package com.belreno.android.probes

/**
 * A speedtest data-plane arm. [token] is the arm's wire/session name.
 */
enum class SpeedArm(val token: String) {
    /**
     * Tokens match SpeedArmPlan's tcp and quic mode strings.
     */
    TCP("tcp"),
    QUIC("quic"),
}
