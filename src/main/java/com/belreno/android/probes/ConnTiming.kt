package com.belreno.android.probes

/**
 * Per-request connection timing supplied by the transport. `null` means that phase was not
 * recorded. [reused] is `null` when the connection's reuse is not known.
 */
data class ConnTiming(
    val reused: Boolean?,
    val dnsStart: Long? = null,
    val dnsEnd: Long? = null,
    val connectStart: Long? = null,
    val connectEnd: Long? = null,
    val sslStart: Long? = null,
    val sslEnd: Long? = null,
)
