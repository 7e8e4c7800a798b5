package com.belreno.android.services

import java.nio.ByteBuffer
import org.chromium.net.UploadDataProvider

/**
 * Upload body base that counts the bytes handed to Cronet and reports each step to
 * [onSample] as (ms since [requestStartNanos], bytes sent), the same units downloads report.
 * The payload is cut from [UPLOAD_RANDOM_BLOCK], so no buffer is generated per request.
 */
internal abstract class TrackingUploadProvider(
    private val requestStartNanos: Long,
    private val onSample: (Double, Long) -> Unit,
) : UploadDataProvider() {
    /** Body bytes handed to Cronet so far; subclasses reset it on rewind. */
    @Volatile
    protected var sent: Long = 0L

    /** Body bytes sent so far. */
    fun sentBytes(): Long = sent

    /** Writes [n] payload bytes into [buffer], continuing through the random block from [sent]. */
    protected fun putPayload(
        buffer: ByteBuffer,
        n: Int,
    ) {
        var left = n
        var at = (sent % UPLOAD_RANDOM_BLOCK.size).toInt()
        while (left > 0) {
            val chunk = minOf(left, UPLOAD_RANDOM_BLOCK.size - at)
            buffer.put(UPLOAD_RANDOM_BLOCK, at, chunk)
            left -= chunk
            at = 0
        }
    }

    /** Reports the current byte count. */
    protected fun sample() {
        onSample((System.nanoTime() - requestStartNanos) / 1e6, sent)
    }
}
