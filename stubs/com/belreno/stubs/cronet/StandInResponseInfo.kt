/*
 * Stand-in (test sources only) for Cronet's UrlResponseInfo: what StandInUrlRequest's
 * HttpURLConnection received.
 */
package com.belreno.stubs.cronet

import java.util.TreeMap
import org.chromium.net.UrlResponseInfo

/**
 * Status, headers and URL chain of one response; [received] reads the body bytes counted so far.
 * [protocol] comes from the status line, so it is "http/1.1" (never h3).
 */
class StandInResponseInfo(
    private val urlChain: List<String>,
    private val status: Int,
    private val statusText: String,
    private val protocol: String,
    private val headers: List<Map.Entry<String, String>>,
    private val received: () -> Long,
) : UrlResponseInfo() {
    override fun getUrl(): String = urlChain.last()

    override fun getUrlChain(): List<String> = urlChain

    override fun getHttpStatusCode(): Int = status

    override fun getHttpStatusText(): String = statusText

    override fun getAllHeadersAsList(): List<Map.Entry<String, String>> = headers

    // Keys match case-insensitively, as in Cronet's own map.
    override fun getAllHeaders(): Map<String, List<String>> =
        headers.groupByTo(TreeMap(String.CASE_INSENSITIVE_ORDER), { it.key }, { it.value })

    override fun wasCached(): Boolean = false

    override fun getNegotiatedProtocol(): String = protocol

    override fun getProxyServer(): String? = null

    override fun getReceivedByteCount(): Long = received()
}
