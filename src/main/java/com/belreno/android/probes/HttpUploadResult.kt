package com.belreno.android.probes

/**
 * Result of an upload.
 *
 * [serverDurationMs] carries the server-reported duration if present. [headers]
 * holds the response headers, read through [header].
 */
data class HttpUploadResult(
    /** Body bytes sent. */
    val bytesSent: Long,
    /** Wall-clock duration of the upload in milliseconds. */
    val wallMs: Double,
    /** Server-reported duration in milliseconds, or null. */
    val serverDurationMs: Double?,
    val negotiatedProtocol: String = "",
    /**
     * Epoch-millis bracketing the data send phase. Null when not known.
     */
    val sendingStartEpochMs: Long? = null,
    val responseStartEpochMs: Long? = null,
    private val headers: Map<String, String> = emptyMap(),
) {
    /** Returns the value of the first response header matching [name] case-insensitively, or null. */
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
