package com.belreno.android.services

import java.nio.ByteBuffer
import org.chromium.net.UploadDataSink

/**
 * [TrackingUploadProvider] that emits a body of exactly [total] bytes.
 * Rewind resets the sent count to zero.
 */
internal class FixedUploadProvider(
    private val total: Long,
    requestStartNanos: Long,
    onSample: (Double, Long) -> Unit,
) : TrackingUploadProvider(requestStartNanos, onSample) {
    override fun getLength(): Long = total

    override fun read(sink: UploadDataSink, buffer: ByteBuffer) {
        // Example: total = 10, sent = 8, buffer with 4 free gives n = 2. Once sent reaches total,
        // n is 0 and nothing is written.
        val n = minOf(buffer.remaining().toLong(), total - sent).toInt()
        if (n > 0) {
            putPayload(buffer, n)
            sent += n
            sample()
        }
        // With a known length, the final-chunk flag stays false.
        sink.onReadSucceeded(false)
    }

    override fun rewind(sink: UploadDataSink) {
        // Restarting from zero keeps the bytes sent on replay equal to getLength().
        sent = 0L
        sink.onRewindSucceeded()
    }
}
