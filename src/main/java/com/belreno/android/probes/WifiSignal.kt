package com.belreno.android.probes

/** Point-in-time Wi-Fi signal/link readings. */
data class WifiSignal(
    val rssiDbm: Int?,
    val channel: Int? = null,
    val txRateMbps: Int? = null,
    val channelWidth: String? = null,
    val band: String? = null,
    val phy: String? = null,
    val ssid: String? = null,
)
