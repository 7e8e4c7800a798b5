package com.belreno.android.probes

/**
 * How many distinct reported URLs have neither a timing row nor a recorded failure.
 */
internal object HostedVideoTimingCoverage {
    fun missing(
        reportedUrls: Collection<String>,
        failedUrls: Collection<String>,
        timedUrls: Collection<String>,
    ): Int {
        val timed = timedUrls.toSet()
        val failed = failedUrls.toSet()
        // Duplicate reported URLs count once; a URL that is both failed and timed is not missing.
        return reportedUrls.toSet().count { it !in failed && it !in timed }
    }
}
