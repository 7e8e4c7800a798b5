package com.belreno.android.probes

import kotlin.math.roundToInt

object HostedVideoLadder {

    const val HOST = "https://video.example/"
    const val FULL_PLAYLIST = "master.m3u8"

    fun forcedPlaylist(rung: String): String = "master_$rung.m3u8"

    /** Builds the playlist URL for [phase]/[fRung] against [itemId]'s stable path. */
    fun url(itemId: String, phase: HostedVideoPhase, fRung: String): String {
        val playlist = if (phase == HostedVideoPhase.FORCED) forcedPlaylist(fRung) else FULL_PLAYLIST
        return "$HOST$itemId/h264/$playlist"
    }

    /** Bps->kbps, rounded; null on a non-positive input. */
    fun kbps(bps: Int): Int? = if (bps > 0) (bps / 1000.0).roundToInt() else null

    /** Highest peak rate among variants at most [ABR_MAX_WIDTH] wide, in kbps; null if no qualifying variant. */
    fun capKbps(variants: List<Variant>): Int? =
        variants.filter { it.width != null && it.width <= ABR_MAX_WIDTH }.maxOfOrNull { it.peakBps }?.let {
            // A non-positive top peak yields null here, as does an empty list or one where no
            // variant has a width.
            kbps(it)
        }

    const val ABR_MAX_WIDTH = 1920

    /** Master-playlist variant for [capKbps]. */
    data class Variant(val width: Int?, val peakBps: Int)
}
