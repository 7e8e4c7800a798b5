package com.belreno.android.probes

/** A discovered OCA endpoint: its [url] and [host]. */
data class OcaTarget(
    val url: String,
    val host: String,
    // Server location and egress metadata; null when not available.
    val serverCity: String? = null,
    val serverCountry: String? = null,
    val egressCity: String? = null,
    val egressCountry: String? = null,
    val egressAsn: String? = null,
    val egressIsp: String? = null,
)
