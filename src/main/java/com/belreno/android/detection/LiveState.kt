package com.belreno.android.detection

import com.belreno.android.model.CsvRow
import com.belreno.android.model.HeadlineRatesPool
import com.belreno.android.model.QualityRating
import com.belreno.android.model.TimestampFormat

/**
 * Sliding-window LiveState reducer for the live dashboard.
 *
 * feed(row) consumes one CsvRow at a time — fills rolling windows, updates
 * the ICMP-proxied / PEP / ICMP-filtered latches, and stamps the per-metric
 * updatedAt map from row.timestampUtc. snapshot() turns the current state into
 * a LiveSnapshot.
 */
class LiveState {
    private companion object {
        /** Rolling RTT window size. */
        internal const val SAMPLE_CAP = 100
        /** ICMP and UDP outcome window size. */
        internal const val ICMP_OUTCOME_CAP = 300
        /** Badge loss requires at least this many non-self-load pings. */
        internal const val BADGE_MIN_PINGS = 5
        /** HTTP and QUIC outcome window size. */
        internal const val TLS_OUTCOME_CAP = 8
        /** Headline rate pool size. */
        internal const val RATE_CAP = 500
    }

    // -------- state --------

    private var icmpProxiedLatched = false
    private var pepLatched = false

    private var representativeUpdates = 0L
    private var latestRowEpochMs: Long? = null
    private val geo = GeoDetector()

    private val noInternet = NoInternetDetector()

    private val icmp = ArrayDeque<Double>()
    private val http = ArrayDeque<Double>()
    private val quic = ArrayDeque<Double>()
    private val tcp = ArrayDeque<Double>()
    /** Non-phantom ICMP RTTs for display. */
    private val icmpDisplay = ArrayDeque<Double>()
    /** Badge ICMP median uses non-self-load pings only. */
    private val badgeIcmpDisplay = ArrayDeque<Double>()

    private val dns = ArrayDeque<Double>()
    private var pingSuccess = 0
    private var pingLoss = 0
    /** Ping counts outside self-load windows, for the badge. */
    private var badgePingSuccess = 0
    private var badgePingLoss = 0
    private val icmpOutcomes = ArrayDeque<Boolean>()
    private val udpOutcomes = ArrayDeque<Boolean>()
    private val httpOutcomes = ArrayDeque<Boolean>()
    private val quicOutcomes = ArrayDeque<Boolean>()
    /** Successful UDP RTTs — terrestrial-signal evidence only. */
    private val udp = ArrayDeque<Double>()
    private var speedTestCount = 0
    /** True when a throughput row arrived since the last drain. */
    private var windowSpeedTest = false
    private var latestRssiDbm: Int? = null
    /** Last headline loss, rounded to 0.1 pp, for change detection. */
    private var lastLossPctRounded: Double? = null
    /** When the rounded headline loss last changed. */
    private var lastLossChangeEpochMs: Long? = null

    private val rates = HeadlineRatesPool(RATE_CAP)
    private val filtered = FilteredNetworkState()
    /** metric name → last-update epoch-ms (row.timestampUtc). */
    private val metricUpdatedAt = mutableMapOf<String, Long>()
    private var latestRttMs: Double? = null

    /** Latest row that proved internet reachability. */
    private var lastProofEpochMs: Long? = null
    /** Nesting depth of self-load captures and when the last one ended. */
    private var selfLoadDepth = 0
    private var selfLoadEndedMs: Long? = null

    // -------- feed (single-row reducer) --------

    /** React to one new probe row. */
    @Synchronized
    fun feed(row: CsvRow) {
        // Any lossBool other than "0" or "1" is neither ok nor lost, so the row adds no count,
        // outcome or loss sample.
        val ok = row.lossBool == "0"
        val lost = row.lossBool == "1"
        val rtt = row.rttMs.toDoubleOrNull()
        // Row timestamp drives the metric stamps and the latest-row marker.
        val rowMs = TimestampFormat.parseEpochMillis(row.timestampUtc)
        // Runs before the type dispatch, so every row, including unknown types, updates the
        // filtered-network state, the latest-row marker and the internet proof.
        recordShared(row, rowMs)

        when (row.measurementType) {
            "wifi" -> {
                // A wifi row carries RSSI in the rttMs field. A non-integer value leaves the last
                // RSSI and its stamp unchanged.
                row.rttMs.toIntOrNull()?.let {
                    latestRssiDbm = it
                    stamp("rssi", rowMs)
                }
            }
            "ping" -> {
                // Phantom pings are kept out of the display windows; self-load pings
                // are kept out of the badge counters.
                val selfLoad = SelfLoad.isLoaded(rowMs, selfLoadDepth > 0, selfLoadEndedMs)
                if (ok && rtt != null) {
                    pingSuccess++
                    latestRttMs = rtt
                    push(icmp, rtt)
                    // Phantom pings still count toward success and the icmp window used for proxy
                    // detection; only the display windows skip them.
                    val phantom = PhantomIcmp.isPhantom(rtt, false, row.target,
                        geo.isGeo, icmpProxiedLatched)
                    if (!phantom) push(icmpDisplay, rtt)
                    if (!selfLoad) {
                        badgePingSuccess++
                        if (!phantom) push(badgeIcmpDisplay, rtt)
                    }
                    // Geo gets every successful ping with its phantom flag, self-load or not.
                    geo.recordIcmp(rtt, phantom)
                    stamp("latency", rowMs)
                } else if (lost) {
                    pingLoss++
                    if (!selfLoad) badgePingLoss++
                }
                // Outcome windows store true for a lost probe.
                if (ok || lost) pushOutcome(icmpOutcomes, lost, ICMP_OUTCOME_CAP)
                // Refreshed after the windows are updated, so the latches see this row.
                refreshLatches()
                // In filtered mode loss comes from transport probes, so ping rows stop stamping
                // loss.
                if (!icmpFilteredLatched) {
                    representativeUpdates++
                    stamp("loss", rowMs)
                }
                // Must follow refreshLatches, since headlineLossPct() switches source when the
                // filtered latch changes.
                recordLossChange(rowMs)
            }
            "tcp" -> {
                if (ok && rtt != null) {
                    push(tcp, rtt)
                    stamp("tcp", rowMs)
                }
                refreshLatches()
                // TCP rows count as representative updates only in filtered mode, where TCP leads
                // the latency fallback.
                if (icmpFilteredLatched) {
                    representativeUpdates++
                    // Loss is not stamped here.
                    if (ok && rtt != null) stamp("latency", rowMs)
                }
            }
            "http" -> {
                if (ok && rtt != null) {
                    push(http, rtt)
                    geo.recordHttpNonCanary(rtt)
                    noInternet.recordHttp(true)
                } else if (lost) {
                    noInternet.recordHttp(false)
                }
                if (ok || lost) pushOutcome(httpOutcomes, lost, TLS_OUTCOME_CAP)
                refreshLatches()
                // HTTP supplies headline latency when ICMP is proxied and is a fallback when
                // filtered, so it counts in either mode.
                if (icmpProxiedLatched || icmpFilteredLatched) {
                    representativeUpdates++
                    // Filtered mode: latency stamp + transport-derived loss change; never a loss stamp.
                    if (ok && rtt != null) stamp("latency", rowMs)
                    if (icmpFilteredLatched) recordLossChange(rowMs)
                }
            }
            "quic" -> {
                if (ok && rtt != null) {
                    push(quic, rtt)
                    noInternet.recordQuic(true)
                } else if (lost) {
                    noInternet.recordQuic(false)
                }
                if (ok || lost) pushOutcome(quicOutcomes, lost, TLS_OUTCOME_CAP)
                refreshLatches()
                if (icmpFilteredLatched) {
                    representativeUpdates++
                    recordLossChange(rowMs)
                }
            }
            "dns" -> if (!lost) {
                // Rows that are neither ok nor lost still reach here. The stamp below is set even
                // when dnsMs does not parse.
                row.dnsMs.toDoubleOrNull()?.let { push(dns, it) }
                stamp("dns", rowMs)
            }
            "throughput_down" -> {
                // Only download rows count as speed tests; upload rows only set the drain flag.
                speedTestCount++
                windowSpeedTest = true
                // A null from ingest means the row gave no rate, so the stamp is skipped.
                if (rates.ingest(row) != null) {
                    stamp("download", rowMs)
                }
            }
            "throughput_up" -> {
                windowSpeedTest = true
                if (rates.ingest(row) != null) {
                    stamp("upload", rowMs)
                }
            }
            "udp" -> {
                // UDP echo feeds the terrestrial-signal evidence and a transport loss sample.
                if (ok && rtt != null) push(udp, rtt)
                if (ok || lost) pushOutcome(udpOutcomes, lost, ICMP_OUTCOME_CAP)
                refreshLatches()
                if (icmpFilteredLatched) {
                    representativeUpdates++
                    if (ok && rtt != null) stamp("latency", rowMs)
                    // UDP is the only transport that stamps loss in filtered mode.
                    stamp("loss", rowMs)
                    recordLossChange(rowMs)
                }
            }
            else -> {}
        }
    }

    // -------- snapshot --------

    /** Pure: synthesize current state into a LiveSnapshot — no mutation. */
    @Synchronized
    fun snapshot(): LiveSnapshot {
        // Proxied takes priority over filtered. The filtered fallback takes the first non-null
        // median of TCP, then HTTP, then UDP.
        val headlineLatency: Double? = when {
            icmpProxiedLatched -> Percentiles.percentile(http.toList(), 0.5)
            icmpFilteredLatched -> IcmpFilteredFallback.recentMedian(tcp.toList())
                ?: IcmpFilteredFallback.recentMedian(http.toList())
                ?: IcmpFilteredFallback.recentMedian(udp.toList())
            else -> Percentiles.percentile(icmpDisplay.toList(), 0.5)
        }
        val total = pingSuccess + pingLoss
        // Example: 3 lost out of 60 pings gives 5.0.
        val packetLossPct: Double? = if (total > 0) pingLoss.toDouble() / total * 100.0 else null
        // A null loss is passed as 0.0. That happens only with no pings, where pingSuccess 0
        // already fails the more-than-3 check.
        val detected = noInternet.detected(pingSuccess, packetLossPct ?: 0.0)
        // Recent internet proof holds back the no-internet state.
        val vetoed = detected && InternetProof.vetoes(lastProofEpochMs, latestRowEpochMs)
        val noInternetActive = detected && !vetoed
        val downValues = rates.downloadValues()
        val uploadValues = rates.uploadValues()
        val download = Percentiles.median(downValues)
        val upload = Percentiles.median(uploadValues)
        // Uses headlineLossPct(), which switches to the filtered-mode loss. The lossPct
        // field below stays on raw ping counts.
        val quality: QualityRating = QualityRating.overall(
            latencyMs = headlineLatency,
            lossPct = headlineLossPct(),
            downloadMbps = download,
            uploadMbps = upload,
            isGeo = geo.isGeo,
        )
        // Badge ICMP uses non-self-load pings only.
        val badgeLatency = if (icmpProxiedLatched || icmpFilteredLatched) headlineLatency
            else Percentiles.percentile(badgeIcmpDisplay.toList(), 0.5)
        val badgeLoss = badgeLossPct()
        // Null only when all four inputs are null; any single input is enough for a rating.
        val badgeQuality: QualityRating? = if (listOf(badgeLatency, badgeLoss, download, upload)
                .any { it != null }
        ) {
            QualityRating.overall(badgeLatency, badgeLoss, download, upload, geo.isGeo)
        } else {
            null
        }
        val throttled = filtered.videoThrottled(rates, isGeo = geo.isGeo,
            medianRttMs = geo.throttleRttMs())
        return LiveSnapshot(
            representativeUpdates = representativeUpdates,
            isIcmpProxied = icmpProxiedLatched,
            isPep = pepLatched,
            isGeo = geo.isGeo,
            noInternet = noInternetActive,
            headlineLatencyMs = headlineLatency,
            lossPct = packetLossPct,
            downMbps = download,
            upMbps = upload,
            latestRttMs = latestRttMs,
            pingSamples = total,
            lossCount = pingLoss,
            speedTestCount = speedTestCount,
            quality = quality,
            linkClass = if (geo.isGeo) "geo" else "other",
            dnsMs = Percentiles.percentile(dns.toList(), 0.5),
            tcpMs = Percentiles.percentile(tcp.toList(), 0.5),
            rssiDbm = latestRssiDbm,
            lastLossChangeEpochMs = lastLossChangeEpochMs,
            metricUpdatedAt = metricUpdatedAt.toMap(),
            honestRttMedianMs = geo.windowMedianMs(),
            icmpFiltered = icmpFilteredLatched,
            icmpFilteredLossPct = if (icmpFilteredLatched) icmpFilteredLossPct else null,
            noInternetVetoed = vetoed,
            downloadTests = downValues.size,
            uploadTests = uploadValues.size,
            quicBlocked = filtered.quicBlocked(),
            videoThrottled = throttled,
            netflixThrottledTag = filtered.throttledTag(rates, throttled),
            badgeQuality = badgeQuality,
        )
    }

    // -------- self-load veto --------

    /** Open a capture's self-load window. */
    @Synchronized
    fun beginSelfLoad() {
        selfLoadDepth++
    }

    /** Close a capture's self-load window; the last one to close records the end time. */
    @Synchronized
    fun endSelfLoad(epochMs: Long) {
        // Clamped at zero so an unmatched end cannot leave the depth negative and cancel a later
        // begin.
        selfLoadDepth = maxOf(0, selfLoadDepth - 1)
        // Example: begin, begin, end(t1), end(t2) records only t2. An extra end at depth zero
        // overwrites the time.
        if (selfLoadDepth == 0) selfLoadEndedMs = epochMs
    }

    /** Read-and-clear whether a throughput row arrived since the last drain. */
    @Synchronized
    fun drainWindowSpeedTest(): Boolean {
        // Read and reset under one lock, so a throughput row fed between them cannot be lost.
        val result = windowSpeedTest
        windowSpeedTest = false
        return result
    }

    /** Records a row's shared state (filtered-network ingest, latest row and
     * internet proof) without reducer work. */
    @Synchronized
    fun observe(row: CsvRow) {
        // Unlike feed, this touches no windows, counters, stamps or latches.
        recordShared(row, TimestampFormat.parseEpochMillis(row.timestampUtc))
    }

    // -------- internals --------

    private fun recordShared(row: CsvRow, tsMs: Long?) {
        filtered.ingest(row)
        // The filtered-network ingest runs even when the timestamp does not parse; the latest-row
        // and proof markers need one.
        if (tsMs == null) return
        // maxOf keeps both markers from moving backward when rows arrive out of order.
        latestRowEpochMs = maxOf(latestRowEpochMs ?: tsMs, tsMs)
        if (InternetProof.proves(row)) {
            lastProofEpochMs = maxOf(lastProofEpochMs ?: tsMs, tsMs)
        }
    }

    private fun stamp(metric: String, tsMs: Long?) {
        // An unparsable timestamp leaves the previous stamp in place.
        if (tsMs != null) metricUpdatedAt[metric] = tsMs
    }

    /** Records when the headline loss, rounded to 0.1 pp, changes. */
    private fun recordLossChange(tsMs: Long?) {
        // Example: 2.31 and 2.34 both round to 2.3 and are not a change; 2.36 rounds to 2.4 and
        // is.
        val current = headlineLossPct()?.let { Math.round(it * 10.0) / 10.0 }
        // A move to or from null also counts. Without a timestamp, the rounded value updates but
        // the change time does not.
        if (current != lastLossPctRounded) {
            lastLossPctRounded = current
            if (tsMs != null) lastLossChangeEpochMs = tsMs
        }
    }

    /** Latch ICMP-proxied / PEP / ICMP-filtered state from current windows. */
    private fun refreshLatches() {
        // Once set, the proxied and PEP latches stay set.
        if (!icmpProxiedLatched && IcmpProxyDetector.isProxied(
                icmp.toList(), http.toList(), quic.toList(), tcp.toList())
        ) {
            // The geo detector is told once, when the latch first sets.
            icmpProxiedLatched = true
            geo.setIcmpProxied(true)
        }
        if (!pepLatched) {
            val s = PepDetector.compute(tcp.toList(), quic.toList())
            // A null result leaves PEP unlatched.
            if (s?.detected == true) pepLatched = true
        }
        // Runs last so the filtered check sees any proxied or PEP latch set by this call.
        refreshIcmpFiltered()
    }

    /** Shared filtered-mode transition + loss fallback (IcmpFilteredFallback). */
    private fun refreshIcmpFiltered() {
        // lossSample pairs a count (first) with a loss percentage (second), as passed below.
        val icmpLossSample = IcmpFilteredFallback.lossSample(icmpOutcomes.toList())
        val qualified = IcmpFilteredFallback.terrestrialEnough(
            icmpProxied = icmpProxiedLatched,
            pepLatched = pepLatched,
            isGeo = geo.isGeo,
            tcp = tcp.toList(),
            http = http.toList(),
            quic = quic.toList(),
            udp = udp.toList(),
        )
        // Without enough terrestrial evidence, no fallback rate is offered to the latch.
        val fallback = if (qualified) {
            IcmpFilteredFallback.transportLossFallback(
                icmpLossPct = icmpLossSample?.second,
                icmpTotal = icmpLossSample?.first,
                transportLosses = listOfNotNull(
                    IcmpFilteredFallback.lossSample(udpOutcomes.toList()),
                    IcmpFilteredFallback.lossSample(httpOutcomes.toList()),
                    IcmpFilteredFallback.lossSample(quicOutcomes.toList()),
                ),
            )
        } else {
            null
        }
        // Receives the current latch and its loss as well as this call's rates.
        val (latched, lossPct) = IcmpFilteredFallback.latch(
            latched = icmpFilteredLatched,
            lossPct = icmpFilteredLossPct,
            fallback = fallback,
            icmpLossPct = icmpLossSample?.second,
            terrestrial = qualified,
        )
        icmpFilteredLatched = latched
        icmpFilteredLossPct = lossPct
    }

    private var icmpFilteredLatched = false
    private var icmpFilteredLossPct: Double? = null

    private fun headlineLossPct(): Double? {
        // In filtered mode, both headline and badge loss come from the latched fallback, not ping
        // counts.
        if (icmpFilteredLatched) return icmpFilteredLossPct
        val total = pingSuccess + pingLoss
        return if (total > 0) pingLoss.toDouble() / total * 100.0 else null
    }

    private fun badgeLossPct(): Double? {
        if (icmpFilteredLatched) return icmpFilteredLossPct
        val total = badgePingSuccess + badgePingLoss
        // Example: 1 lost out of 5 gives 20.0; with only 4 pings the badge loss is null.
        return if (total >= BADGE_MIN_PINGS) badgePingLoss.toDouble() / total * 100.0 else null
    }

    /** Bounded append. */
    private fun push(buf: ArrayDeque<Double>, value: Double) {
        buf.addLast(value)
        // The oldest sample is dropped first; the 101st push evicts the earliest.
        while (buf.size > SAMPLE_CAP) buf.removeFirst()
    }

    private fun pushOutcome(buf: ArrayDeque<Boolean>, lost: Boolean, cap: Int) {
        buf.addLast(lost)
        // The cap comes from the caller: 300 for ICMP and UDP, 8 for HTTP and QUIC.
        while (buf.size > cap) buf.removeFirst()
    }
}

/**
 * The honeycomb color decision: BROKEN when no-internet is active or no update
 * arrived within the stale cutoff, otherwise the overall rating from headline
 * latency and loss.
 */
fun honeycombColor(snapshot: LiveSnapshot, secondsSinceLastUpdate: Double): QualityRating =
    if (snapshot.noInternet || secondsSinceLastUpdate > STALE_CUTOFF_SEC) QualityRating.BROKEN
    else QualityRating.overall(
        latencyMs = snapshot.headlineLatencyMs,
        lossPct = snapshot.headlineLossPct,
        downloadMbps = null,
        uploadMbps = null,
        isGeo = snapshot.isGeo,
    )

/** Seconds without an update after which the honeycomb shows BROKEN. */
const val STALE_CUTOFF_SEC = 4.0
