package com.belreno.android.model

/** Release information describing the latest available build. */
data class ReleaseManifest(
    val latest: String,
    val latestBuild: Int,
    val minimumBuild: Int?,
    val downloadUrl: String,
    val message: String?,
) {
    /** Offers an update only when the manifest's build is strictly newer than [currentCode]. */
    fun offerFor(currentCode: Int): UpdateOffer? {
        // An equal build offers nothing.
        if (latestBuild <= currentCode) return null
        // The advisory flag is set only when a minimum exists and the current build is below it.
        // For example, minimum 40 and current 39 give an advisory.
        return UpdateOffer(
            latest = latest,
            latestBuild = latestBuild,
            downloadUrl = downloadUrl,
            advisory = minimumBuild != null && currentCode < minimumBuild,
            message = message,
        )
    }
}
