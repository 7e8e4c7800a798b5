/*
 * Reduces bitrate periods to a switch count, the last known bitrate, and the time from playAt
 * until the final top-bitrate run began.
 */
package com.belreno.android.probes

object HostedVideoRenditionTrack {
    data class Period(val start: Long?, val kbps: Int?)
    data class Summary(val switches: Int, val lastKbps: Int?, val timeToTopMs: Int?)

    fun summarize(periods: List<Period>, topKbps: Int?, playAt: Long): Summary {
        val named = periods.mapNotNull { p -> p.kbps?.let { p.start to it } }

        val switches = named.zipWithNext().count { (a, b) -> a.second != b.second }

        val last = named.lastOrNull()?.second
        if (last == null || topKbps == null || last < topKbps) return Summary(switches, last, null)

        var enter = named.size - 1
        /**
         * Backs up through the final run at or above top; kbps 800,3000,3000 with top 3000 stops
         * at index 1.
         */
        while (enter > 0 && named[enter - 1].second >= topKbps) enter--
        val enteredTop = named[enter].first
        val timeToTop = enteredTop?.let { (it - playAt).toInt().takeIf { t -> t >= 0 } }
        return Summary(switches, last, timeToTop)
    }
}
