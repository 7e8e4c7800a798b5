/*
 * Carries one HEAD reply's round trip, status code, protocol and headers.
 */
package com.belreno.android.probes

data class HttpHeadResult(
    val rttMs: Double,
    val statusCode: Int,
    val negotiatedProtocol: String,
    private val headers: Map<String, String>,
) {
    /**
     * Ignores case, so "via" matches "Via"; first match or null.
     */
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
}
