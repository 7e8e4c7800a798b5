package com.belreno.android.probes

/** One of the two phases, each with its own window and byte cap: the forced-rung test, or the ABR test. */
enum class HostedVideoPhase(val token: String) {
    /**
     * FORCED selects fS and capFMb; every other phase gets the ABR values.
     */
    FORCED("F"),
    ABR("A"),
}
