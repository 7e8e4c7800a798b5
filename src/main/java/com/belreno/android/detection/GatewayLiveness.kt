package com.belreno.android.detection

/**
 * Freeze detector for the LAN-gateway ping: a window of at least
 * [CHECK_PACKETS] gateway pings with zero successes is a freeze; anything with
 * even one success is benign.
 */
object GatewayLiveness {
    /** Gateway pings required before judging. */
    const val CHECK_PACKETS = 20

    /**
     * True when [gwTotal] gateway pings were collected with [gwSuccess] successes
     * and a full check window saw none.
     */
    fun shouldDisable(gwTotal: Int, gwSuccess: Int): Boolean = gwTotal >= CHECK_PACKETS && gwSuccess == 0
}
