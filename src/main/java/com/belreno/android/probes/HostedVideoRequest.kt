/*
 * Holds one request's optional timing marks, flags and response metadata, and classifies a URL
 * into a role by its file name alone, without looking at host or directory.
 */
package com.belreno.android.probes

/**
 * One HTTP request of a hosted video run, with its timing marks, flags and
 * response metadata.
 */
data class HostedVideoRequest(
    val role: Role,
    val url: String = "",
    val dnsStart: Long? = null,
    val dnsEnd: Long? = null,
    val connectStart: Long? = null,
    val connectEnd: Long? = null,
    val tlsStart: Long? = null,
    val tlsEnd: Long? = null,
    val sendStart: Long? = null,
    val responseStart: Long? = null,
    val responseEnd: Long? = null,
    val hasTiming: Boolean = false,
    val failed: Boolean = false,
    val reused: Boolean = false,
    val bodyBytes: Long = 0,
    val proto: String? = null,
    val cacheHeader: String? = null,
    val coloHeader: String? = null,
    val segmentDurationS: Double? = null
) {
    enum class Role { MULTIVARIANT, MEDIA_PLAYLIST, INIT_SEGMENT, SEGMENT, OTHER }

    companion object {
        /** Classifies a request by the file name in its URL path. */
        fun roleFor(url: String): Role {
            val name = url.substringBefore('?').substringAfterLast('/')
            return when {
                // Checked before the plain ".m3u8" case, so "master.m3u8" is MULTIVARIANT while
                // "index.m3u8" falls through to MEDIA_PLAYLIST.
                name.startsWith("master") && name.endsWith(".m3u8") -> Role.MULTIVARIANT
                name.endsWith(".m3u8") -> Role.MEDIA_PLAYLIST
                // Checked before the extension tests, so "init.mp4" becomes INIT_SEGMENT rather
                // than SEGMENT.
                name.startsWith("init") -> Role.INIT_SEGMENT
                name.endsWith(".m4s") || name.endsWith(".ts") || name.endsWith(".mp4") ->
                    Role.SEGMENT
                else -> Role.OTHER
            }
        }
    }
}
