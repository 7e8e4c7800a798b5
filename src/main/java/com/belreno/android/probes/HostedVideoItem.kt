package com.belreno.android.probes

/** One curated test item with its credit, licence and per-context weights. */
data class HostedVideoItem(
    val id: String,
    val credit: String,
    val license: String,
    val wFlight: Int = 1,
    val wGround: Int = 1,
) {
    /**
     * Every context other than FLIGHT uses wGround; both default to 1.
     */
    fun weight(ctx: HostedVideoContext): Int =
        if (ctx == HostedVideoContext.FLIGHT) wFlight else wGround
}
