/*
 * Feeds an upload body of unknown length to Cronet, filling each buffer it is handed with payload
 * until a stop rule fires and then signalling the final read. The first read fixes the start time
 * and starts the law. A rewind clears the sent count and start time, so the next read restarts the
 * clock.
 */
package com.belreno.android.services

import com.belreno.android.probes.ThroughputCalc
import com.belreno.android.probes.UploadByteLaw

import java.nio.ByteBuffer

import org.chromium.net.UploadDataSink

/**
 * Chunked (no content length), rewindable upload body. Stops when the upload
 * law, or without one ThroughputCalc.uploadStopReason, reports a stop.
 */
internal class CyclingUploadProvider(
    private val payloadBytes: Long,
    private val minTimeS: Double,
    private val maxBytes: Long?,
    private val maxTimeS: Double?,
    requestStartNanos: Long,
    onSample: (t: Double, sent: Long) -> Unit,
    private val law: UploadByteLaw? = null,
) : TrackingUploadProvider(requestStartNanos, onSample) {
    @Volatile
    private var startNanos = 0L
    private val credit: UploadByteLaw.Credit? = law?.newCredit()
    /**
     * Returning -1 tells Cronet that the body is chunked with no declared length.
     */
    override fun getLength(): Long = -1L

    override fun read(sink: UploadDataSink, buffer: ByteBuffer) {
        val nowNanos = System.nanoTime()
        if (startNanos == 0L) {
            startNanos = nowNanos
            law?.start(nowNanos)
        }

        val stop = if (law != null) {
            law.check(nowNanos) != null
        } else {
            val elapsed = (nowNanos - startNanos) / 1e9
            ThroughputCalc.uploadStopReason(elapsed, sent, payloadBytes, minTimeS, maxBytes, maxTimeS) != null
        }
        // With a law each chunk is sized by uploadReadBytes; without one the
        // chunk is the full buffer.
        val remaining = buffer.remaining()
        val toSend = if (stop) 0
            else if (law != null) ThroughputCalc.uploadReadBytes(remaining, sent, maxBytes)
            else remaining
        // This ends the body when a stop fired, or when the law grants no bytes even though the
        // buffer has room. An empty buffer with no stop reports a non-final read with nothing
        // written.
        if (toSend <= 0 && (stop || remaining > 0)) { sink.onReadSucceeded(true); return }

        if (toSend > 0) {
            putPayload(buffer, toSend)
            sent = sent + toSend
            // The credit receives the running total, not this chunk's size.
            credit?.credit(sent)
            sample()
        }
        sink.onReadSucceeded(false)
    }

    override fun rewind(sink: UploadDataSink) {
        sent = 0L
        startNanos = 0L
        sample()
        sink.onRewindSucceeded()
    }

}
