/*
 * Stand-in (test sources only) for Cronet's RequestFinishedInfo and its Metrics, as measured by
 * StandInUrlRequest around its HttpURLConnection's own steps.
 */
package com.belreno.stubs.cronet

import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.chromium.net.CronetException
import org.chromium.net.RequestFinishedInfo
import org.chromium.net.UrlResponseInfo

/** How one request ended, handed to the request-finished listeners. */
class StandInFinishedInfo(
    private val url: String,
    private val stamps: Stamps,
    private val reason: Int,
    private val responseInfo: UrlResponseInfo?,
    private val exception: CronetException?,
) : RequestFinishedInfo() {
    override fun getUrl(): String = url

    override fun getAnnotations(): Collection<Any> = emptyList()

    override fun getMetrics(): Metrics = stamps

    override fun getFinishedReason(): Int = reason

    override fun getResponseInfo(): UrlResponseInfo? = responseInfo

    override fun getException(): CronetException? = exception

    /**
     * Wall-clock times the request stamped as each step happened, null for a step it did not take
     * or cannot see (push; DNS and TLS inside a reused socket never happen: sockets are not reused),
     * and the body bytes sent and received.
     */
    class Stamps : Metrics() {
        private val at = ConcurrentHashMap<String, Date>()

        /** Body bytes written to the connection. */
        @Volatile
        var sentBytes = 0L

        /** Body bytes read from the connection. */
        @Volatile
        var receivedBytes = 0L

        /** Stamps [step] (one of the getter names below, without "get") now. */
        fun mark(step: String) {
            at[step] = Date()
        }

        override fun getRequestStart(): Date? = at["requestStart"]

        override fun getDnsStart(): Date? = at["dnsStart"]

        override fun getDnsEnd(): Date? = at["dnsEnd"]

        override fun getConnectStart(): Date? = at["connectStart"]

        override fun getConnectEnd(): Date? = at["connectEnd"]

        override fun getSslStart(): Date? = at["sslStart"]

        override fun getSslEnd(): Date? = at["sslEnd"]

        override fun getSendingStart(): Date? = at["sendingStart"]

        override fun getSendingEnd(): Date? = at["sendingEnd"]

        override fun getPushStart(): Date? = null

        override fun getPushEnd(): Date? = null

        override fun getResponseStart(): Date? = at["responseStart"]

        override fun getRequestEnd(): Date? = at["requestEnd"]

        override fun getSocketReused(): Boolean = false

        override fun getTtfbMs(): Long? = sinceStart("responseStart")

        override fun getTotalTimeMs(): Long? = sinceStart("requestEnd")

        override fun getSentByteCount(): Long = sentBytes

        override fun getReceivedByteCount(): Long = receivedBytes

        private fun sinceStart(step: String): Long? = at[step]?.let { end -> requestStart?.let { end.time - it.time } }
    }
}
