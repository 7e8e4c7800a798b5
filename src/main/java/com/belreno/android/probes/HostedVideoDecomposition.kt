package com.belreno.android.probes

import com.belreno.android.model.HostedVideoKeys
import kotlin.math.roundToInt

/**
 * The derived timing metrics for one hosted-video stream, computed from the
 * captured [HostedVideoRequest]s.
 *
 * [values] carries only direct spans (durations between two captured
 * timestamps); the raw timestamps themselves are used only in arithmetic and
 * never stored.
 *
 * Every span checks that both timestamps lie inside the window
 * [playAt − WINDOW_SLACK_MS, end + WINDOW_SLACK_MS] and are in order (see
 * `span`). A span that fails this check counts into [badTiming] and is not
 * stored.
 */
class HostedVideoDecomposition private constructor(
    val values: Map<String, String>,
    /** Median per-segment goodput in Mbps, unrounded. Null when no segment
     *  carried a measurable body + span this window. */
    val medianSegMbps: Double?,
    /** Timing readings refused because they fell outside the window or were
     *  out of order. */
    val badTiming: Int,
    /** Total body bytes across all captured requests (negative counts taken as 0). */
    val bytes: Long,
) {
    companion object {
        /** Slack around the window [playAt, end] within which a timestamp still
         *  counts as belonging to it. */
        const val WINDOW_SLACK_MS = 2000L

        /** Header that, with the value `1` on a 503 answer, signals the kill switch. */
        const val DISABLED_HEADER = "x-hv-disabled"

        /** A request whose TTFB exceeds the fastest TTFB by more than this many ms
         *  is inferred a cache MISS; at or under it, a HIT. */
        const val INFERRED_MISS_MARGIN_MS = 100.0

        fun compute(
            requests: List<HostedVideoRequest>,
            playAt: Long,
            end: Long,
            startupMs: Int?,
        ): HostedVideoDecomposition {
            val windowStart = playAt - WINDOW_SLACK_MS
            val windowEnd = end + WINDOW_SLACK_MS
            var badTiming = 0
            val dur = LinkedHashMap<String, String>()

            /** Duration in ms from [from] to [to]. Null unless both stamps exist and
             *  pass the window gate; stamps outside the window (or to < from) count
             *  into [badTiming] and return null too. */
            fun span(from: Long?, to: Long?): Double? {
                if (from == null || to == null) return null
                // Both bounds are inclusive, and to == from gives a valid zero span.
                return if (from >= windowStart && from <= windowEnd &&
                    to >= windowStart && to <= windowEnd && to >= from
                ) (to - from).toDouble() else { badTiming++; null }
            }

            fun fetchSpan(r: HostedVideoRequest?): Double? = r?.let { span(it.sendStart, it.responseEnd) }

            // This counts bytes from every role, failed requests included.
            val totalBytes = requests.sumOf { maxOf(0L, it.bodyBytes) }

            val mv = requests.firstOrNull { it.role == HostedVideoRequest.Role.MULTIVARIANT }
            if (mv != null && mv.hasTiming) {
                // When reused, all three legs are zero regardless of any stamps present.
                if (mv.reused) {
                    // Reused request: no setup legs ran.
                    dur["dns_ms"] = "0"; dur["connect_ms"] = "0"; dur["tls_ms"] = "0"
                } else {
                    // A missing start stamp means the leg did not run, so it counts as 0.
                    if (mv.dnsStart == null) dur["dns_ms"] = "0"
                    else span(mv.dnsStart, mv.dnsEnd)?.let { dur["dns_ms"] = ms(it) }
                    if (mv.connectStart == null) dur["connect_ms"] = "0"
                    else span(mv.connectStart, mv.tlsStart ?: mv.connectEnd)?.let { dur["connect_ms"] = ms(it) }
                    if (mv.tlsStart == null) dur["tls_ms"] = "0"
                    else span(mv.tlsStart, mv.tlsEnd)?.let { dur["tls_ms"] = ms(it) }
                }
            }

            // Failed segments are skipped, but a missing responseEnd is not. In that case seg1 is
            // null and first_frame_ms is not computed.
            val firstSeg = requests.firstOrNull { it.role == HostedVideoRequest.Role.SEGMENT && !it.failed }
            fetchSpan(mv)?.let { dur["mvp_ms"] = ms(it) }
            fetchSpan(requests.firstOrNull { it.role == HostedVideoRequest.Role.MEDIA_PLAYLIST })
                ?.let { dur["media_pl_ms"] = ms(it) }
            fetchSpan(requests.firstOrNull { it.role == HostedVideoRequest.Role.INIT_SEGMENT })
                ?.let { dur["init_ms"] = ms(it) }

            val seg1 = fetchSpan(firstSeg)
            seg1?.let { dur["seg1_ms"] = ms(it) }
            if (startupMs != null && seg1 != null) {
                // Startup time minus the time from play to the end of the first segment. For
                // example, startupMs 1500 with the segment ending 900 ms after playAt gives
                // first_frame_ms 600. A negative result is dropped rather than stored.
                span(playAt, firstSeg?.responseEnd)?.let { if (startupMs >= it) dur["first_frame_ms"] = ms(startupMs - it) }
            }

            // Completed segments: not failed and with a captured response end.
            val segs = requests.filter { it.role == HostedVideoRequest.Role.SEGMENT }
            val okSegs = segs.filter { !it.failed && it.responseEnd != null }
            val ttfbs = ArrayList<Double>()
            val mbps = ArrayList<Double>()
            var realtimeSegs = 0
            var knownDurationSegs = 0
            for (r in okSegs) {
                span(r.sendStart, r.responseStart)?.let { ttfbs += it }
                // Goodput is 8 × bytes ÷ seconds ÷ 1e6. For example, 1,000,000 bytes over 500 ms
                // gives 16 Mbps. A zero-length span or an empty body adds no sample.
                span(r.sendStart, r.responseEnd)?.let { bodyMs ->
                    if (bodyMs > 0 && r.bodyBytes > 0) mbps += 8.0 * r.bodyBytes / (bodyMs / 1000.0) / 1e6
                    val segS = r.segmentDurationS
                    if (segS != null && segS > 0) {
                        knownDurationSegs++
                        if (bodyMs < segS * 1000.0) realtimeSegs++
                    }
                }
            }
            // This is written whenever any segment was captured, so it can be "0" when all of them
            // failed.
            if (segs.isNotEmpty()) dur["seg_n"] = okSegs.size.toString()
            median(ttfbs)?.let { dur["seg_ttfb_ms"] = ms(it) }
            // Math.round rounds half up. For example, 2 of 3 gives 66.67, stored as 67.
            if (knownDurationSegs > 0) dur["pct_seg_rt"] = Math.round(100.0 * realtimeSegs / knownDurationSegs).toInt().toString()

            // Dominant protocol over segments when present, else over all requests.
            dominantProto(segs.ifEmpty { requests })?.let { dur["http_proto"] = it }

            // Per-request cache status (HIT/MISS): from the cache-status header when
            // any request carries one, else inferred from an outlier TTFB against the
            // fastest TTFB.
            val labeled = listOf("mvp" to mv,
                "pl" to requests.firstOrNull { it.role == HostedVideoRequest.Role.MEDIA_PLAYLIST },
                "init" to requests.firstOrNull { it.role == HostedVideoRequest.Role.INIT_SEGMENT },
                "seg1" to firstSeg)
            // One parseable header anywhere switches every request to header mode. Requests
            // without a header then get null instead of an inferred status, so the two sources are
            // never mixed.
            val hasHeader = requests.any { cacheStatus(it.cacheHeader) != null }
            // Only in-window TTFBs may set the fastest baseline.
            val ttfbList = requests.mapNotNull { r ->
                val rs = r.responseStart
                val sd = r.sendStart
                // This repeats the window gate inline instead of calling span, so refused stamps
                // here never add to badTiming.
                if (rs != null && sd != null && sd in windowStart..windowEnd && rs in windowStart..windowEnd && rs >= sd)
                    (rs - sd).toDouble() else null
            }
            // The baseline is the fastest in-window TTFB over every request role, not only over
            // the labeled ones.
            val fastestTtfbMs = ttfbList.minOrNull()
            fun parts(): List<Pair<String, String>> = labeled.mapNotNull { (n, r) ->
                val st = r?.segmentStatus(hasHeader, fastestTtfbMs, windowStart, windowEnd)
                if (st != null) n to st else null
            }
            // One combined `name:STATUS` string, e.g. "mvp:MISS,pl:HIT,init:HIT,seg1:HIT".
            val ok = parts()
            if (ok.isNotEmpty()) {
                dur["hv_cache"] = ok.joinToString(",") { (n, st) -> "$n:$st" }
                dur["hv_cache_src"] = if (hasHeader) "header" else "ttfb"
                // How many media segments resolved as MISS.
                dur["hv_miss_segs"] = segs.count {
                    it.segmentStatus(hasHeader, fastestTtfbMs, windowStart, windowEnd) == "MISS"
                }.toString()
            }

            // The colo that served the multivariant playlist, when it is a valid code.
            mv?.coloHeader?.let { raw ->
                val v = raw.trim()
                // The trimmed value is stored. Lowercase or padded-length codes are rejected.
                if (isColo(v)) dur["hv_colo"] = v
            }
            return HostedVideoDecomposition(dur, median(mbps), badTiming, totalBytes)
        }

        /** Whole-millisecond string. */
        private fun ms(v: Double): String = v.roundToInt().toString()

        /** Cache status of one request: the trimmed, uppercased header value when it
         *  is one of [HostedVideoKeys.CACHE_STATUSES], else null. */
        fun cacheStatus(header: String?): String? =
            header?.trim()?.uppercase()?.takeIf { it in HostedVideoKeys.CACHE_STATUSES }

        /** The HIT/MISS for one request. With a header present on any request → this
         *  request's header status (null if unparseable). Otherwise inferred from its
         *  in-window TTFB against the fastest TTFB, or null when not computable. */
        private fun HostedVideoRequest.segmentStatus(
            hasHeader: Boolean,
            fastestTtfbMs: Double?,
            windowStart: Long,
            windowEnd: Long,
        ): String? {
            if (hasHeader) return cacheStatus(cacheHeader)
            val rs = responseStart ?: return null
            val sd = sendStart ?: return null
            if (fastestTtfbMs == null) return null
            // Same gate as the baseline, again without counting into badTiming.
            if (sd !in windowStart..windowEnd || rs !in windowStart..windowEnd || rs < sd) return null
            // The margin is strict. With a fastest TTFB of 40 ms, a 150 ms TTFB (110 over) is
            // MISS, while 140 ms (exactly 100 over) is HIT.
            return if (rs - sd - fastestTtfbMs > INFERRED_MISS_MARGIN_MS) "MISS" else "HIT"
        }

        /** Whether [s] is a three-letter uppercase colo code. */
        fun isColo(s: String): Boolean = s.length == 3 && s.all { it in 'A'..'Z' }

        /** The failing step for a Cronet error code and its internal net error code,
         *  or null when neither identifies one. */
        fun cronetErrStep(errorCode: Int, internalCode: Int): String? = when {
            // The internal code is tested first, so a TLS match wins over whatever errorCode says.
            internalCode in setOf(-107, -113) || internalCode in -299..-200 -> "tls"
            errorCode == 1 -> "dns"
            errorCode == 4 || errorCode == 6 -> "timeout"
            errorCode in setOf(2, 5, 7, 8, 9) -> "tcp"
            else -> null
        }

        /**
         * Error class via the shared [HostedVideoKeys.ERR_CLASSES]. An HTTP status is
         * its own class; else a recognized step is kept, and anything else becomes
         * `timeout` or `other`.
         */
        fun errClass(httpStatus: Int?, step: String?, timedOut: Boolean): String =
            when {
                // A status outside 100..599 is ignored and classification falls through to the
                // step.
                httpStatus != null && httpStatus in 100..599 -> "http_$httpStatus"
                // "http" and "other" are never kept as the class, even when ERR_CLASSES lists
                // them.
                step == null || step == "http" || step == "other" ||
                    step !in HostedVideoKeys.ERR_CLASSES ->
                    if (timedOut) "timeout" else "other"
                else -> step
            }

        /** The kill switch is an `x-hv-disabled: 1` header on a 503 answer — the
         * literal `1` after trimming, never a substring. Only the first header whose
         * name matches (ignoring case) is read. */
        fun isKillSwitch(status: Int?, headers: Map<String, List<String>>): Boolean {
            if (status != 503) return false
            // Any value in that first header's list counts when it trims to exactly "1". A second
            // header name differing only in case is not read.
            return headers.entries.firstOrNull { it.key.equals(DISABLED_HEADER, ignoreCase = true) }
                ?.value?.any { it.trim() == "1" } ?: false
        }

        /** Most frequent normalized protocol among [reqs] (ties go to the smaller
         *  token), or null when no token parsed. */
        fun dominantProto(reqs: List<HostedVideoRequest>): String? =
            reqs.mapNotNull { it.proto?.lowercase() }
                .filter { it != "unknown" && it.matches(PROTO_TOKEN) }
                .groupingBy { it }.eachCount()
                .maxWithOrNull(compareBy<Map.Entry<String, Int>> { it.value }.thenByDescending { it.key })?.key

        fun median(xs: List<Double>): Double? {
            if (xs.isEmpty()) return null
            val sorted = xs.sorted()
            val mid = sorted.size / 2
            // For an even count the two middle values are averaged. For example, [10, 20, 30, 40]
            // gives 25.
            return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2.0
        }

        /** Accepted shape of a normalized protocol token. */
        private val PROTO_TOKEN = Regex("^[a-z0-9./_-]{1,16}$")
    }
}
