package com.belreno.android.services

import android.util.Log
import com.belreno.android.net.UploadTimeout
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Uploads objects with a `PUT` to the upload endpoint, authorised by the
 * bearer token held in [UploadConfig].
 */
class R2Client(private val config: UploadConfig) {

    /**
     * True when a real upload token is present. Without it, uploads can't
     * succeed.
     */
    val hasToken: Boolean get() = config.hasToken

    /**
     * Upload one object. Returns true on a 200/409.
     *
     * [uplinkMbps], when known, sizes the request's read timeout from the link
     * capacity (see [com.belreno.android.net.UploadTimeout]).
     */
    fun put(key: String, body: ByteArray, contentType: String, uplinkMbps: Double? = null): Boolean =
        putResult(key, body, contentType, uplinkMbps).delivered

    /**
     * Identical to [put] but also reports the HTTP status, whether it was a
     * 429 (server busy), and the server's `Retry-After` seconds when it sent one.
     */
    fun putResult(key: String, body: ByteArray, contentType: String, uplinkMbps: Double? = null): PutResult {
        // Without a token, no connection is opened and the code is -1. The caller then keeps the
        // payload instead of deleting it.
        if (!config.hasToken) {
            Log.i(TAG, "no upload token — keeping $key for a later drain")
            return PutResult(-1, false, false, null)
        }
        val conn = (URL(config.uploadUrl(key)).openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            setRequestProperty("Authorization", "Bearer ${config.uploadToken}")
            setRequestProperty("Content-Type", contentType)
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = UploadTimeout.readTimeoutMs(body.size, uplinkMbps).toInt()
            doOutput = true
            // Known body length → fixed-length streaming rather than chunked encoding.
            setFixedLengthStreamingMode(body.size)
        }
        return try {
            // Connecting happens here, inside the try, so connect and write failures become code
            // -1 rather than exceptions.
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // 409 counts as delivered, so callers drop their copy instead of retrying it.
            val delivered = code == 200 || code == 409
            // 429 = the server is busy: report Retry-After when present.
            val busy = code == 429
            // Retry-After is read only for a 429; other statuses always report null.
            val retryAfterS = if (busy) parseRetryAfter(conn) else null
            if (!delivered) {
                if (busy) Log.w(TAG, "PUT $key → HTTP 429 (server busy), retryAfter=${retryAfterS ?: "none"}")
                else Log.w(TAG, "PUT $key → HTTP $code")
            }
            PutResult(code, delivered, busy, retryAfterS)
        } catch (e: IOException) {
            Log.w(TAG, "PUT $key failed", e)
            PutResult(-1, false, false, null)
        } finally {
            // The connection is disconnected on every path: success, HTTP error or IOException.
            conn.disconnect()
        }
    }

    /** Outcome of one [putResult] call; `code == -1` = transport failure or no token; [retryAfterS] = only set for a 429. */
    data class PutResult(
        val code: Int,
        val delivered: Boolean,
        val rateLimited: Boolean,
        val retryAfterS: Int?,
    )

    /**
     * Only whole seconds parse: " 120 " gives 120. An HTTP-date or a negative value gives null.
     */
    private fun parseRetryAfter(conn: HttpURLConnection): Int? =
        conn.getHeaderField("Retry-After")?.trim()?.toIntOrNull()
            ?.takeIf { it >= 0 }

    private companion object {
        private const val TAG = "R2Client"
        private const val CONNECT_TIMEOUT_MS = 15_000
    }
}
