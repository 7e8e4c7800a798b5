/*
 * Stand-in (test sources only) for Cronet's native engine: found through
 * org.chromium.net.impl.JavaCronetProvider, it runs each UrlRequest over java.net.HttpURLConnection.
 */
// Cronet's engine builder hands out its Experimental* types, which its API marks deprecated.
@file:Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")

package com.belreno.stubs.cronet

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandlerFactory
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.chromium.net.BidirectionalStream
import org.chromium.net.CronetEngine
import org.chromium.net.ExperimentalBidirectionalStream
import org.chromium.net.ExperimentalCronetEngine
import org.chromium.net.ExperimentalUrlRequest
import org.chromium.net.ICronetEngineBuilder
import org.chromium.net.RequestFinishedInfo
import org.chromium.net.UploadDataProvider
import org.chromium.net.UrlRequest

/**
 * Cronet engine over HttpURLConnection: HTTP/1.1 with the JVM's default TLS context, no QUIC, no
 * HTTP/2, no cache. Engine-wide request-finished listeners hear of every request it runs.
 */
class StandInCronetEngine : ExperimentalCronetEngine() {
    private val listeners = CopyOnWriteArrayList<RequestFinishedInfo.Listener>()

    override fun newUrlRequestBuilder(
        url: String,
        callback: UrlRequest.Callback,
        executor: Executor,
    ): ExperimentalUrlRequest.Builder = RequestBuilder(url, callback, executor)

    override fun addRequestFinishedListener(listener: RequestFinishedInfo.Listener) {
        listeners.add(listener)
    }

    // Nothing to release: every request closes its own connection when it ends.
    override fun shutdown() = Unit

    override fun getVersionString(): String = "Cronet stand-in over HttpURLConnection"

    // The rest of Cronet's engine surface is used neither by the app nor by Media3's data source.
    override fun startNetLogToFile(fileName: String, logAll: Boolean) = throw UnsupportedOperationException()

    override fun stopNetLog() = throw UnsupportedOperationException()

    override fun getGlobalMetricsDeltas(): ByteArray = throw UnsupportedOperationException()

    override fun openConnection(url: URL): URLConnection = throw UnsupportedOperationException()

    override fun createURLStreamHandlerFactory(): URLStreamHandlerFactory = throw UnsupportedOperationException()

    override fun newBidirectionalStreamBuilder(
        url: String,
        callback: BidirectionalStream.Callback,
        executor: Executor,
    ): ExperimentalBidirectionalStream.Builder = throw UnsupportedOperationException()

    /** Collects one request's settings; [build] hands them to a [StandInUrlRequest]. */
    private inner class RequestBuilder(
        private val url: String,
        private val callback: UrlRequest.Callback,
        private val executor: Executor,
    ) : ExperimentalUrlRequest.Builder() {
        private var method: String? = null
        private val headers = mutableListOf<Pair<String, String>>()
        private var upload: UploadDataProvider? = null
        private var uploadExecutor: Executor? = null
        private var finishedListener: RequestFinishedInfo.Listener? = null

        override fun setHttpMethod(method: String) = apply { this.method = method }

        override fun addHeader(header: String, value: String) = apply { headers += header to value }

        override fun setUploadDataProvider(
            provider: UploadDataProvider,
            executor: Executor,
        ) = apply {
            upload = provider
            uploadExecutor = executor
        }

        override fun setRequestFinishedListener(listener: RequestFinishedInfo.Listener) = apply { finishedListener = listener }

        // Every request goes to the network in the order it starts: there is no cache to skip, no
        // priority queue, and callbacks always go through the given executor.
        override fun disableCache() = this

        override fun setPriority(priority: Int) = this

        override fun allowDirectExecutor() = this

        // Cronet's default method is GET, or POST once a body is set.
        override fun build(): ExperimentalUrlRequest =
            StandInUrlRequest(
                url, callback, executor, method ?: if (upload != null) "POST" else "GET", headers.toList(),
                upload, uploadExecutor, listOfNotNull(finishedListener) + listeners,
            )
    }

    /**
     * Engine settings (QUIC and its hints, HTTP/2, Brotli, cache, pins, user agent) are taken and
     * change nothing: HttpURLConnection speaks HTTP/1.1 only.
     */
    class Builder : ICronetEngineBuilder() {
        override fun addPublicKeyPins(
            hostName: String,
            pinsSha256: Set<ByteArray>,
            includeSubdomains: Boolean,
            expirationDate: Date,
        ) = this

        override fun addQuicHint(host: String, port: Int, alternatePort: Int) = this

        override fun enableHttp2(value: Boolean) = this

        override fun enableHttpCache(cacheMode: Int, maxSize: Long) = this

        override fun enablePublicKeyPinningBypassForLocalTrustAnchors(value: Boolean) = this

        override fun enableQuic(value: Boolean) = this

        override fun enableSdch(value: Boolean) = this

        override fun enableBrotli(value: Boolean) = this

        override fun setExperimentalOptions(options: String) = this

        override fun setLibraryLoader(loader: CronetEngine.Builder.LibraryLoader) = this

        override fun setStoragePath(value: String) = this

        override fun setUserAgent(userAgent: String) = this

        // HttpURLConnection's own default agent.
        override fun getDefaultUserAgent(): String = "Java/" + System.getProperty("java.version")

        override fun build(): ExperimentalCronetEngine = StandInCronetEngine()
    }
}
