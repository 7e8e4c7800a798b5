package com.belreno.android.probes

/** Minimal HTTP surface used by probes. */
interface HttpEngine {
    /**
     * Download up to [maxBytes] from [url] within [timeoutMillis]. [minTimeS] and [maxTimeS] are
     * optional time budgets; at their defaults 0 / null they are not used.
     */
    suspend fun download(
        url: String,
        maxBytes: Long,
        timeoutMillis: Int,
        isolated: Boolean = false,
        minTimeS: Double = 0.0,
        maxTimeS: Double? = null,
        /** Additional request headers; optional (default empty). */
        requestHeaders: Map<String, String> = emptyMap(),
        /** Optional shared speed arm (default null). */
        arm: SpeedArm? = null,
        /** Progress tap receiving (elapsed ms, cumulative bytes) samples; default no-op. */
        onSample: (Double, Long) -> Unit = { _, _ -> },
        /** Optional byte schedule for the download (default null). */
        law: DownloadByteLaw? = null,
    ): HttpDownloadResult

    /**
     * One download plus a connection-timing callback.
     *
     * The default implementation performs one plain download and reports a single `null` timing.
     * [onTiming] is invoked exactly once, whether the download succeeds or fails.
     */
    suspend fun downloadWithTiming(
        url: String,
        maxBytes: Long,
        timeoutMillis: Int,
        requestHeaders: Map<String, String>,
        onTiming: (ConnTiming?) -> Unit,
    ): HttpDownloadResult {
        // The finally clause runs after download returns or throws, so the result or exception
        // reaches the caller only after onTiming. An exception thrown from onTiming replaces the
        // download's own outcome.
        try {
            // Only the request headers are forwarded. The arm, onSample and law parameters keep
            // their defaults, so no progress samples or byte schedule apply here.
            return download(
                url,
                maxBytes,
                timeoutMillis,
                isolated = false,
                minTimeS = 0.0,
                maxTimeS = null,
                requestHeaders = requestHeaders,
            )
        } finally {
            // Exactly one terminal null is emitted, on success and on failure alike.
            onTiming(null)
        }
    }

    /** [method] defaults to "HEAD"; callers may pass another method such as "GET". */
    suspend fun head(url: String, method: String = "HEAD", timeoutMillis: Int, isolated: Boolean = false): HttpHeadResult

    /**
     * Upload [bytes] synthetic bytes to [url] within [timeoutMillis]. [minTimeS], [maxBytes] and
     * [maxTimeS] are optional limits; at their defaults 0 / null they are not used.
     */
    suspend fun upload(
        url: String,
        bytes: Long,
        timeoutMillis: Int,
        isolated: Boolean = false,
        minTimeS: Double = 0.0,
        maxBytes: Long? = null,
        maxTimeS: Double? = null,
        /** Additional request headers; optional (default empty). */
        requestHeaders: Map<String, String> = emptyMap(),
        /** Optional shared speed arm (default null). */
        arm: SpeedArm? = null,
        /** Progress tap receiving (elapsed ms, cumulative bytes) samples; default no-op. */
        onSample: (Double, Long) -> Unit = { _, _ -> },
        /** Optional byte schedule for the upload (default null). */
        law: UploadByteLaw? = null,
    ): HttpUploadResult
}
