/*
 * Carries one download's byte total, timings, negotiated protocol and content type.
 */
package com.belreno.android.probes

data class HttpDownloadResult(
    val totalBytes: Long,
    val ttfbMs: Double,
    val wallMs: Double,
    val negotiatedProtocol: String,
    val contentType: String,
    private val headers: Map<String, String> = emptyMap(),
) {
    /**
     * Ignores case and returns the first matching header value, or null if none.
     */
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
}
