/*
 * Turns release-manifest JSON text into a ReleaseManifest, or null when the text is not a JSON
 * object, a required field is missing or of the wrong kind, or the download link lies outside the
 * fixed prefix.
 */
package com.belreno.android.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

object AppUpdate {
    const val VERSION_URL = "https://downloads.example/download/android/version.json"
    private const val DOWNLOAD_PREFIX = "https://downloads.example/download/android/"

    fun parse(json: String): ReleaseManifest? {
        val obj = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull() ?: return null
        fun str(key: String) = (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.ifBlank { null }
        // Quoted numbers are rejected, so "42" yields null while 42 yields 42; blank strings also
        // count as missing.
        fun int(key: String) =
            (obj[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
        val latest = str("latest") ?: return null
        val latestBuild = int("latest_build") ?: return null
        val download = str("download_url") ?: return null
        if (!download.startsWith(DOWNLOAD_PREFIX)) return null
        return ReleaseManifest(latest, latestBuild, int("minimum_build"), download, str("message"))
    }
}
