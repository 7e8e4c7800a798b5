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
        // The required flag is set only when a minimum exists and the current build is below it.
        // For example, minimum 40 and current 39 give a required update.
        return UpdateOffer(
            versionName = latest,
            latestBuild = latestBuild,
            url = downloadUrl,
            required = minimumBuild != null && currentCode < minimumBuild,
            message = message,
        )
    }
}
