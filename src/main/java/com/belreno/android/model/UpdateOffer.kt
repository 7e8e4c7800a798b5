package com.belreno.android.model

/**
 * An offered update: released [versionName]/[latestBuild], where to download it
 * ([url]), and whether it is a forced update.
 */
public data class UpdateOffer(
    val versionName: String,
    val latestBuild: Int,
    val url: String,
    val required: Boolean,
    val message: String? = null,
)
