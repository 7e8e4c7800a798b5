package com.belreno.android.probes

import com.belreno.android.model.CsvRow
import com.belreno.android.model.Fmt
import com.belreno.android.model.HostedVideoKeys
import com.belreno.android.model.NoteFormat
import com.belreno.android.model.Targets
import java.net.URI
import java.util.Locale

/**
 * CsvRow constructors. This is the schema's write side, kept separate from
 * file I/O. One builder per row shape; the units are encoded in the Fmt
 * calls.
 */
object RowBuilders {

    /**
     * The whole value must be hex digits, one dash, then exactly three uppercase letters, e.g.
     * "8f1a2b-SJC". A lowercase suffix or extra segment fails, and the token is omitted.
     */
    private val CF_RAY_VALUE = Regex("^[0-9a-fA-F]+-[A-Z]{3}$")
    /**
     * Exactly three uppercase letters after trimming, e.g. "SJC".
     */
    private val CF_COLO_VALUE = Regex("^[A-Z]{3}$")
    /**
     * Accepts unsigned decimals like "12" or "12.5". Signs, exponents, units such as "12ms", and a
     * bare "12." are rejected.
     */
    private val CF_RTT_VALUE = Regex("^[0-9]+(\\.[0-9]+)?$")
    /**
     * Matches a case-insensitive "from" followed by whitespace, capturing the next non-whitespace
     * run.
     */
    private val AKAMAI_EDGE_RE =
        Regex("""from\s+(\S+)""", RegexOption.IGNORE_CASE)
    /**
     * Anchored at the start of the edge host and requires a dot after the fourth number.
     */
    private val AKAMAI_IP_RE =
        Regex("""^a(\d+)-(\d+)-(\d+)-(\d+)\.""", RegexOption.IGNORE_CASE)

    /** UDP DNS probe reply. `rtt` is ms. */
    fun udp(timestamp: String, target: String, rttMs: Double, seq: Int) = CsvRow(
        timestampUtc = timestamp,
        measurementType = "udp",
        target = target,
        rttMs = Fmt.rtt(rttMs),
        lossBool = "0",
        seq = seq.toString(),
        notes = "proto=dns_udp",
    )

    /** UDP probe timeout — `loss=1`, seq only (no rtt). */
    fun udpLoss(timestamp: String, target: String, seq: Int) = CsvRow(
        timestampUtc = timestamp,
        measurementType = "udp",
        target = target,
        lossBool = "1",
        seq = seq.toString(),
        notes = "proto=dns_udp",
    )

    /** ICMP ping reply. `rtt` is ms. */
    fun ping(timestamp: String, target: String, rttMs: Double, seq: Int) = CsvRow(
        timestampUtc = timestamp,
        measurementType = "ping",
        target = target,
        rttMs = Fmt.rtt(rttMs),
        lossBool = "0",
        seq = seq.toString(),
    )

    /** ICMP ping timeout. */
    fun pingLoss(timestamp: String, target: String, seq: Int) = CsvRow(
        timestampUtc = timestamp,
        measurementType = "ping",
        target = target,
        lossBool = "1",
        seq = seq.toString(),
    )

    /** Default-gateway disabled row after the 100% loss guard trips. */
    fun gatewayDisabled(timestamp: String, gateway: String, totalPackets: Int) = CsvRow(
        timestampUtc = timestamp,
        measurementType = "ping",
        target = gateway,
        notes = "gateway_disabled=true reason=100%_loss_after_$totalPackets" + "_packets",
    )

    /** TCP SYN-handshake reply. `rtt` is ms. */
    fun tcp(timestamp: String, target: String, rttMs: Double, seq: Int) = CsvRow(
        timestampUtc = timestamp,
        measurementType = "tcp",
        target = target,
        rttMs = Fmt.rtt(rttMs),
        lossBool = "0",
        seq = seq.toString(),
        notes = "proto=tcp_syn",
    )

    /** TCP attempt failed/timed out — `loss=1`. */
    fun tcpLoss(timestamp: String, target: String, seq: Int) = CsvRow(
        timestampUtc = timestamp,
        measurementType = "tcp",
        target = target,
        lossBool = "1",
        seq = seq.toString(),
        notes = "proto=tcp_syn",
    )

    /** QUIC/HTTP3 negotiated reply. `rtt` is ms. */
    fun quic(timestamp: String, target: String, rttMs: Double, seq: Int) = CsvRow(
        timestampUtc = timestamp,
        measurementType = "quic",
        target = target,
        rttMs = Fmt.rtt(rttMs),
        lossBool = "0",
        seq = seq.toString(),
        notes = "proto=quic_h3",
    )

    /** QUIC probe timeout — `loss=1`. */
    fun quicLoss(timestamp: String, target: String, seq: Int) = CsvRow(
        timestampUtc = timestamp,
        measurementType = "quic",
        target = target,
        lossBool = "1",
        seq = seq.toString(),
        notes = "proto=quic_h3",
    )

    /**
     * QUIC fallback row: a QUIC loss row whose notes mark the TCP fallback
     * and, when known, the negotiated protocol as `http_proto=`.
     */
    fun quicFallback(timestamp: String, target: String, seq: Int, negotiatedProtocol: String): CsvRow =
        quicLoss(timestamp, target, seq).copy(
            notes = "proto=quic_h3 fallback=tcp" +
                (normalizeHttpProto(negotiatedProtocol)?.let { " http_proto=$it" } ?: ""),
        )

    /** HEAD reply from an HTTP target. `rtt` is ms. */
    fun http(
        timestamp: String,
        target: String,
        rttMs: Double,
        seq: Int,
        statusCode: Int,
        via: String? = null,
        xCache: String? = null,
        xCacheHits: String? = null,
        xFwdFor: String? = null,
        server: String? = null,
    ) = CsvRow(
        timestampUtc = timestamp,
        measurementType = "http",
        target = target,
        rttMs = Fmt.rtt(rttMs),
        lossBool = "0",
        seq = seq.toString(),
        notes = buildString {
            append("proto=http_head status=").append(statusCode)
            if (via != null) append(" via=").append(via)
            if (xCache != null) append(" x-cache=").append(xCache)
            if (xCacheHits != null) append(" x-cache-hits=").append(xCacheHits)
            if (xFwdFor != null) append(" x-fwd-for=").append(xFwdFor)
            if (server != null) append(" server=").append(server)
        },
    )

    /** HTTP target timed out / connection error — `loss=1`. */
    fun httpLoss(timestamp: String, target: String, rttMs: Double, seq: Int) = CsvRow(
        timestampUtc = timestamp,
        measurementType = "http",
        target = target,
        rttMs = Fmt.rtt(rttMs),
        lossBool = "1",
        seq = seq.toString(),
        notes = "proto=http_head",
    )

    /** DNS A-lookup row. rtt + lookup_ms are ms. */
    fun dns(timestamp: String, hostname: String, elapsedMs: Double, resolved: String) = CsvRow(
        timestampUtc = timestamp,
        measurementType = "dns",
        target = hostname,
        rttMs = Fmt.dns(elapsedMs),
        dnsMs = Fmt.dns(elapsedMs),
        notes = "resolver=system resolved=$resolved",
    )

    /**
     * DNS lookup error row — field set is NARROWER than a success row:
     * `loss=1` plus `lookup_ms` (the elapsed time the system resolver took
     * to give up) with a `notes=error: <message>` envelope. No `rtt`.
     */
    fun dnsError(timestamp: String, hostname: String, elapsedMs: Double, message: String) = CsvRow(
        timestampUtc = timestamp,
        measurementType = "dns",
        target = hostname,
        lossBool = "1",
        dnsMs = Fmt.dns(elapsedMs),
        notes = "error: $message",
    )

    /** WiFi snapshot. `rtt` carries the RSSI in dBm. */
    fun wifi(timestamp: String, signal: WifiSignal): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "wifi",
        rttMs = signal.rssiDbm?.let { Fmt.rssi(it) } ?: "",
        notes = buildString {
            signal.rssiDbm?.let { append("rssi=").append(Fmt.rssi(it)) }
            // A token gets a leading space only if something precedes it, so the first present
            // field starts the notes. With no fields at all, the notes stay empty and so does rtt.
            signal.channel?.let { append(if (isEmpty()) "" else " ").append("channel=").append(it) }
            signal.txRateMbps?.let { append(if (isEmpty()) "" else " ").append("tx_rate=").append(it).append("Mbps") }
            signal.channelWidth?.let { append(if (isEmpty()) "" else " ").append("channel_width=").append(it) }
            signal.band?.let { append(if (isEmpty()) "" else " ").append("band=").append(it) }
            signal.phy?.let { append(if (isEmpty()) "" else " ").append("phy=").append(it) }
            signal.ssid?.let { append(if (isEmpty()) "" else " ").append("ssid=").append(NoteFormat.value(it)) }
        },
    )

    /** Pre-flight latency calibration row. */
    fun preflightLatency(
        timestamp: String,
        result: Preflight.Result,
        worker: Preflight.LegDiag,
    ): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "calibration",
        target = if (result.workerReachable) Targets.SPEED_WORKER_TARGET else "speed.cloudflare.com",
        rttMs = Fmt.fixed(result.rttMs, 0),
        notes = "step=latency link_type=" +
            (if (result.isGeo) "geo_satellite" else "terrestrial") +
            " duration=" + Fmt.fixed(ThroughputCalc.targetDurationS(result.rttMs), 0) + "s" +
            " primary=" + (if (result.workerReachable) "worker" else "cloudflare") +
            (if (result.coldRttMs != result.rttMs) " cold_ms=" + Fmt.fixed(result.coldRttMs, 0) else "") +
            " worker_reachable=" + (if (result.workerReachable) "1" else "0") +
            worker.tokens("w"),
    )

    /** Worker unreachable at session start — no latency measurement this session. */
    fun preflightUnreachable(
        timestamp: String,
        worker: Preflight.LegDiag,
        cf: Preflight.LegDiag,
    ): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "session_event",
        notes = "preflight_unreachable worker_reachable=0" + worker.tokens("w") + cf.tokens("cf"),
    )

    /**
     * Timed download. `target` carries the serving host, `rtt` the elapsed ms
     * and the Mbps column the timed-window Mbps. `notes` carry the leg's
     * anatomy: bytes/streams/raw_mbps/steady_mbps/next_per_stream,
     * floored/stop_reason/dl_cap_mb (only when the floor fired), metered,
     * Akamai edge metadata, protocols, arm provenance, Cloudflare location
     * and RTT tokens, unusable_streams and test_id.
     */
    fun throughputDown(
        timestamp: String,
        target: String,
        downMbps: Double,
        elapsedMs: Double,
        totalBytes: Long,
        rawMbps: Double,
        steadyMbps: Double,
        nextPerStream: Long,
        method: String,
        streams: Int = 4,
        timedOut: Boolean = false,
        floored: Boolean = false,
        stopReason: String? = null,
        akamaiXCache: String? = null,
        akamaiXSerial: String? = null,
        httpProtocols: List<String> = emptyList(),
        fallback: String? = null,
        srvProtocols: List<String> = emptyList(),
        arm: SpeedArm? = null,
        testId: Int? = null,
        cfTcpRtt: String? = null,
        cfQuicRtt: String? = null,
        cfRay: String? = null,
        cfColo: String? = null,
        dlCapMb: Long? = null,
        meteredFlag: Boolean = false,
        unusableStreams: Int? = null,
        sustainedDispMbps: Double? = null,
    ): CsvRow {
        // Token order is fixed. Each helper returns either "" or text that starts with a space, so
        // an absent group adds nothing and no double spaces appear.
        val notes = buildString {
            append("bytes=").append(totalBytes)
            append(" streams=").append(streams)
            append(" raw_mbps=").append(Fmt.fixed(rawMbps, 1))
            append(" steady_mbps=").append(Fmt.fixed(steadyMbps, 1))
            if (sustainedDispMbps != null) {
                append(" sustained_disp_mbps=").append(Fmt.fixed(sustainedDispMbps, 1))
            }
            append(" next_per_stream=").append(nextPerStream)
            // TIMEOUT is a bare flag, not a key=value token.
            if (timedOut) append(" TIMEOUT")
            if (fallback != null) append(" fallback=").append(fallback)
            append(" method=").append(method)
            if (floored) {
                // With floored=true and no stopReason, an empty "stop_reason=" is still written.
                // The upload row omits the token instead.
                append(" floored=true stop_reason=").append(stopReason ?: "")
                // On this row, dl_cap_mb appears only for floored legs. The download error row
                // writes it whenever a value is given.
                if (dlCapMb != null) append(" dl_cap_mb=").append(dlCapMb)
            }
            if (meteredFlag) append(" metered=1")
            append(akamaiMeta(akamaiXCache, akamaiXSerial))
            append(formatHttpProto(httpProtocols))
            // Arm provenance (srv_proto + arm=).
            append(armNotes(srvProtocols, arm))
            append(cfLocNotes(cfRay, cfColo))
            append(cfRttNotes(cfTcpRtt, cfQuicRtt))
            if (unusableStreams != null) append(" unusable_streams=").append(unusableStreams)
            if (testId != null) append(" test_id=").append(testId)
        }
        // The row has a single Mbps column, named throughputMbps. The download rate is written there
        // too and is told apart by type=throughput_down.
        return CsvRow(
            timestampUtc = timestamp,
            measurementType = "throughput_down",
            target = target,
            rttMs = Fmt.fixed(elapsedMs, 0),
            throughputMbps = Fmt.mbps(downMbps),
            notes = notes,
        )
    }

    /** Timed upload. target=host, rtt=elapsed ms, Mbps column = timed Mbps;
     * notes carry the two-clock anatomy
     * (bytes/streams/raw_mbps/steady_mbps/server_dur_ms/wall_dur_ms),
     * the floor details when the floor fired, protocols, arm provenance,
     * Cloudflare location/RTT tokens, the origin-side upload measurements,
     * unusable_streams and test_id. */
    fun throughputUp(
        timestamp: String,
        target: String,
        upMbps: Double,
        elapsedMs: Double,
        totalBytes: Long,
        rawMbps: Double,
        steadyMbps: Double,
        nextUpPerStream: Long,
        method: String,
        timing: String,
        serverDurationMs: Double,
        wallDurationMs: Double,
        streams: Int = 4,
        testId: Int? = null,
        httpProtocols: List<String> = emptyList(),
        floored: Boolean = false,
        stopReason: String? = null,
        ulFloorS: Double = 0.0,
        ulMaxS: Double = 0.0,
        srvProtocols: List<String> = emptyList(),
        arm: SpeedArm? = null,
        ulReqRespMs: Double? = null,
        ulSrvBytes: Long? = null,
        ulSrvActiveMs: Double? = null,
        ulSrvFirstByteMs: Double? = null,
        cfTcpRtt: String? = null,
        cfQuicRtt: String? = null,
        cfRay: String? = null,
        cfColo: String? = null,
        ulCapMb: Long? = null,
        meteredFlag: Boolean = false,
        unusableStreams: Int? = null,
        ulClock: Boolean = false,
    ): CsvRow {
        val notes = buildString {
            append("bytes=").append(totalBytes)
            append(" streams=").append(streams)
            append(" raw_mbps=").append(Fmt.fixed(rawMbps, 1))
            append(" steady_mbps=").append(Fmt.fixed(steadyMbps, 1))
            append(" next_up_per_stream=").append(nextUpPerStream)
            append(" method=").append(method)
            append(" timing=").append(timing)
            append(" server_dur_ms=").append(Fmt.fixed(serverDurationMs, 0))
            append(" wall_dur_ms=").append(Fmt.fixed(wallDurationMs, 0))
            if (floored) {
                append(" floored=true")
                // Unlike the download row, a null stop reason omits the token entirely.
                if (stopReason != null) append(" stop_reason=").append(stopReason)
                // Both floor bounds print whenever floored is set, even at their 0.0 defaults.
                append(" ul_floor_s=").append(Fmt.fixed(ulFloorS, 1))
                append(" ul_max_s=").append(Fmt.fixed(ulMaxS, 1))
                if (ulCapMb != null) append(" ul_cap_mb=").append(ulCapMb)
                if (ulClock) append(" ul_clock=1")
            }
            if (meteredFlag) append(" metered=1")
            append(formatHttpProto(httpProtocols))
            append(armNotes(srvProtocols, arm))
            append(cfLocNotes(cfRay, cfColo))
            append(cfRttNotes(cfTcpRtt, cfQuicRtt))
            if (ulReqRespMs != null) append(" ul_req_resp_ms=").append(Fmt.fixed(ulReqRespMs, 0))
            if (ulSrvBytes != null) append(" ul_srv_bytes=").append(ulSrvBytes)
            if (ulSrvActiveMs != null) append(" ul_srv_active_ms=").append(Fmt.fixed(ulSrvActiveMs, 0))
            if (ulSrvFirstByteMs != null) {
                append(" ul_srv_first_byte_ms=").append(Fmt.fixed(ulSrvFirstByteMs, 0))
            }
            // This has the same effect as the if-append form used for test_id below.
            append(if (unusableStreams != null) " unusable_streams=$unusableStreams" else "")
            if (testId != null) append(" test_id=").append(testId)
        }
        return CsvRow(
            timestampUtc = timestamp,
            measurementType = "throughput_up",
            target = target,
            rttMs = Fmt.fixed(elapsedMs, 0),
            throughputMbps = Fmt.mbps(upMbps),
            notes = notes,
        )
    }

    /** Cloudflare edge location tokens (CF-Ray and colo), emitted only when well-formed. */
    internal fun cfLocNotes(ray: String?, colo: String?): String {
        // Values are trimmed before the anchored match. Anything that fails is omitted silently,
        // so only text of the checked shape reaches the notes.
        val cleanRay = ray?.trim()?.takeIf(CF_RAY_VALUE::matches)
        val cleanColo = colo?.trim()?.takeIf(CF_COLO_VALUE::matches)
        return buildString {
            if (cleanRay != null) append(" cf_ray=").append(cleanRay)
            if (cleanColo != null) append(" cf_colo=").append(cleanColo)
        }
    }

    /**
     * Cloudflare transport RTT tokens (tcp-rtt / quic-rtt in ms), emitted
     * only when the value is a plain decimal number.
     */
    internal fun cfRttNotes(tcp: String?, quic: String?): String {
        val cleanTcp = tcp?.trim()?.takeIf(CF_RTT_VALUE::matches)
        val cleanQuic = quic?.trim()?.takeIf(CF_RTT_VALUE::matches)
        return buildString {
            if (cleanTcp != null) append(" cf_tcp_rtt=").append(cleanTcp)
            if (cleanQuic != null) append(" cf_quic_rtt=").append(cleanQuic)
        }
    }

    /** Download error row — notes carry the message. */
    fun throughputDownError(
        timestamp: String,
        target: String,
        message: String,
        testId: Int? = null,
        arm: SpeedArm? = null,
        dlCapMb: Long? = null,
        meteredFlag: Boolean = false,
    ): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "throughput_down",
        target = target,
        throughputMbps = "0.00",
        notes = "error: $message" +
            armNotes(srvProtocols = emptyList(), arm = arm) +
            (if (dlCapMb == null) "" else " dl_cap_mb=$dlCapMb") +
            (if (meteredFlag) " metered=1" else "") +
            (if (testId == null) "" else " test_id=$testId"),
    )

    /**
     * Akamai download marked no-measurement because it was skipped late.
     * Keeps the CSV self-describing: the reader can tell the slot was
     * intentionally skipped, not lost.
     */
    fun akamaiSkippedLate(timestamp: String): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "throughput_down",
        target = "akamai",
        notes = "skipped=late method=akamai xcheck=akamai",
    )

    /**
     * Worker download marked no-measurement because it was skipped late:
     * no number, no error — the Worker leg was never attempted.
     */
    fun workerSkippedLate(timestamp: String): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "throughput_down",
        target = Targets.SPEED_WORKER_TARGET,
        notes = "skipped=late method=worker",
    )

    /**
     * Upload error row. Carries the serving `target` (host) and the `method`
     * so the arms stay attributable.
     */
    fun throughputUpError(
        timestamp: String,
        target: String,
        message: String,
        method: String,
        testId: Int? = null,
        arm: SpeedArm? = null,
        lawFloorS: Double? = null,
        lawMaxS: Double? = null,
        ulCapMb: Long? = null,
        meteredFlag: Boolean = false,
        ulClock: Boolean = false,
    ): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "throughput_up",
        target = target,
        throughputMbps = "0.00",
        // The floor budget rides the error row too, so it matches a floored leg's anatomy.
        notes = "error: $message method=$method" +
            armNotes(srvProtocols = emptyList(), arm = arm) +
            (if (lawFloorS == null) "" else
                " ul_floor_s=${Fmt.fixed(lawFloorS, 1)} ul_max_s=${Fmt.fixed(lawMaxS ?: 0.0, 1)}") +
            (if (ulCapMb == null) "" else " ul_cap_mb=$ulCapMb") +
            (if (ulClock) " ul_clock=1" else "") +
            (if (meteredFlag) " metered=1" else "") +
            (if (testId == null) "" else " test_id=$testId"),
    )

    /** Per-direction speed time-series. Units: ms + bytes. */
    fun speedSample(
        timestamp: String,
        target: String,
        testId: Int,
        direction: String,
        elapsedMs: Double,
        cumBytes: Long,
        stream: Int,
        cdn: String = "main",
    ): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "speed_sample",
        target = target,
        notes = "test=$testId dir=$direction elapsed_ms=${elapsedMs.toInt()} " +
            "cum_bytes=$cumBytes stream=$stream cdn=$cdn",
    )

    /** Per-stream upload diagnostics for one leg. */
    data class UlStreamDiag(
        val index: Int,
        val bytes: Long,
        val wallMs: Double,
        val err: String? = null,
        val rqOffMs: Double? = null,
        val rsOffMs: Double? = null,
    )

    /** One row carrying the per-stream UL breakdown for the leg with this
     *  [testId] (the same id the leg's throughput_up row carries, so the two
     *  join). */
    fun speedDiagUlStreams(
        timestamp: String,
        target: String,
        testId: Int,
        streams: List<UlStreamDiag>,
    ): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "speed_diag",
        target = target,
        notes = buildString {
            append("phase=ul_streams")
            append(" test=").append(testId)
            append(' ')
            // Streams are space-separated and each stream's fields are comma-joined, as in
            // "s0:bytes=...,wall=...,err=nil s1:...". An empty list leaves the notes ending in a
            // space after the test id.
            append(streams.joinToString(" ") { s ->
                // Sanitize the error token: whitespace and commas would break
                // the comma-joined, space-delimited note grammar.
                val errToken = when {
                    // A null err prints as "nil", which keeps it distinct from a blank err,
                    // written as "error".
                    s.err == null -> "nil"
                    else -> s.err.trim().replace(Regex("[\\s,]+"), "_").ifEmpty { "error" }
                }
                // Request/response offsets, omitted entirely when both are null.
                val timing = when {
                    // When only one offset is known, the other prints as "nil" so rq_off and
                    // rs_off always appear as a pair.
                    s.rqOffMs == null && s.rsOffMs == null -> ""
                    else -> ",rq_off=${s.rqOffMs?.let { Fmt.fixed(it, 0) } ?: "nil"}" +
                        ",rs_off=${s.rsOffMs?.let { Fmt.fixed(it, 0) } ?: "nil"}"
                }
                "s${s.index}:bytes=${s.bytes},wall=${Fmt.fixed(s.wallMs, 0)}" + timing +
                    ",err=$errToken"
            })
        },
    )

    /** Speed test short-circuited because the predicted download time would
     *  not fit the remaining window. */
    fun speedDiagWindowSkip(
        timestamp: String,
        predictedS: Double,
        remainingS: Double,
        arm: SpeedArm,
    ): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "speed_diag",
        target = "speed.cloudflare.com",
        notes = "phase=speedtest_short_circuit reason=window" +
            " predicted_dl_s=${Fmt.fixed(predictedS, 0)}" +
            " remaining_s=${Fmt.fixed(remainingS, 0)}" +
            " arm=${arm.token}",
    )

    /** Upload skipped because the link is too slow for it to fit the
     *  remaining time. */
    fun speedDiagUploadSkip(
        timestamp: String,
        testId: Int,
        neededS: Double,
        remainingS: Double,
    ): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "speed_diag",
        target = Targets.SPEED_WORKER_TARGET,
        notes = "phase=ul_skip test=$testId reason=short_circuit_slow_link" +
            " needed_s=${Fmt.fixed(neededS, 0)}" +
            " remaining_s=${Fmt.fixed(remainingS, 0)}",
    )

    /**
     * CDN-edge timed download (type=cdn_throughput). `target` is the arm
     * target for [conns], `rtt` the wall ms, the Mbps column the timed
     * throughput and `lookup_ms` the DNS span when known. The K>1 arms also
     * carry `conns_ok` and `settle_s`.
     */
    fun cdnThroughput(
        timestamp: String,
        totalBytes: Long,
        ttfbMs: Double,
        wallMs: Double,
        throughputMbps: Double,
        deliveredMbps: Double,
        contentType: String,
        ocaHost: String,
        windowS: Int,
        stopReason: String,
        testId: Int,
        conns: Int = 1,
        connsOk: Int = conns,
        settleS: Double = 0.0,
        dnsMs: Double? = null,
        locationNotes: String = "",
        stalled: Boolean = false,
    ): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "cdn_throughput",
        target = OcaArms.target(conns),
        rttMs = Fmt.fixed(wallMs, 0),
        throughputMbps = Fmt.mbps(throughputMbps),
        dnsMs = dnsMs?.let { Fmt.fixed(it, 0) } ?: "",
        notes = "bytes=$totalBytes ttfb_ms=${Fmt.fixed(ttfbMs, 0)}" +
            " delivered_mbps=${Fmt.mbps(deliveredMbps)}" +
            " oca_timed=1 window_s=$windowS stop_reason=$stopReason" +
            (if (stalled) " stalled=1" else "") +
            " oca_basis=rolling_median content_type=$contentType oca_host=$ocaHost" +
            " test_id=$testId conns=$conns" +
            (if (conns > 1) " conns_ok=$connsOk settle_s=${OcaArms.formatG(settleS)}" else "") +
            locationNotes,
    )

    /** `key=value`, quoted when the value holds whitespace or an apostrophe;
     *  empty when the value is null or blank. Double quotes are stripped. */
    fun quotedNoteKv(key: String, value: String?): String {
        if (value == null) return ""
        // Double quotes are removed before the emptiness check, so a value made only of quotes and
        // spaces yields "".
        val clean = value.trim().replace("\"", "")
        if (clean.isEmpty()) return ""
        // Quoting applies only when the value holds whitespace or an apostrophe, e.g. Sao Paulo
        // becomes oca_city="Sao Paulo". Inner double quotes were already stripped, so they cannot
        // close the quoted value early.
        return if (clean.any { it.isWhitespace() || it == '\'' }) {
            "$key=\"$clean\""
        } else {
            "$key=$clean"
        }
    }

    /** Case-insensitive comparison of the URL's host with [host]; false on a bad URL. */
    fun sameHost(url: String?, host: String?): Boolean {
        if (url == null || host == null) return false
        return try {
            // Locale.ROOT keeps case folding independent of the device locale. A URL without a
            // host gives null, which never equals the lowercased host string.
            URI(url).host?.lowercase(Locale.ROOT) == host.lowercase(Locale.ROOT)
        } catch (e: Exception) {
            // URI rejects malformed input by throwing, and any such failure counts as a mismatch.
            false
        }
    }

    /** Location tokens for an OCA target; the server city/country only when
     *  the probed host is the target's own host (or unknown). */
    fun ocaLocationNotes(target: OcaTarget?, probedHost: String?): String {
        if (target == null) return ""
        val pairs = buildList {
            // A null probedHost still writes the server city and country, while a known host that
            // differs from the target's suppresses them. Egress tokens are written in both cases.
            if (probedHost == null || sameHost(target.url, probedHost)) {
                add("oca_city" to target.serverCity)
                add("oca_country" to target.serverCountry)
            }
            add("nflx_egress_city" to target.egressCity)
            add("nflx_egress_country" to target.egressCountry)
            add("nflx_egress_asn" to target.egressAsn)
            add("nflx_egress_isp" to target.egressIsp)
        }
        // quotedNoteKv returns "" for null or blank values, and ifEmpty turns those into null so
        // mapNotNull drops them instead of leaving double spaces.
        val tokens = pairs.mapNotNull { (key, value) -> quotedNoteKv(key, value).ifEmpty { null } }
        return if (tokens.isEmpty()) "" else " " + tokens.joinToString(" ")
    }

    /** Canonical protocol label (h3 / h2 / other short token), or null when unknown. */
    fun normalizeHttpProto(p: String?): String? {
        // Trims only ASCII whitespace (space, tab, newline, CR, vertical tab, form feed) and
        // lowercases with Locale.ROOT, so " H3 " and "h3" normalize alike. A null input maps
        // straight to null.
        val s = p?.trim { it in " \t\n\r\u000B\u000C" }?.lowercase(Locale.ROOT) ?: return null
        if (s.isEmpty() || s == "?" || s == "unknown") return null
        return when {
            // This is a prefix match, so labels such as "h3-29" and anything starting with "quic"
            // collapse to "h3" before the exact matches below are tried.
            s.startsWith("h3") || s.startsWith("quic") -> "h3"
            s == "http/2" || s == "http/2.0" -> "h2"
            s == "http/3" -> "h3"
            // Any other label is kept only if it is at most 16 chars of [a-z0-9./-]. For example,
            // "http/1.1" stays "http/1.1", while "http 1.1" or an overlong string becomes null and
            // is dropped.
            s.length <= 16 && s.all { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '/' || it == '-' } -> s
            else -> null
        }
    }

    /**
     * Produces a leading space plus "http_proto=" and the joined labels, or "" when none survive
     * normalization.
     */
    fun formatHttpProto(protocols: List<String>): String = protoNote("http_proto", protocols)

    /** Sorted, de-duplicated protocol labels joined with `+`; empty when none. */
    private fun protoNote(key: String, protocols: List<String>): String {
        // Unrecognized labels drop out, then the sorted set de-duplicates and orders the rest. For
        // example, ["HTTP/2", "h3", "h2", "?"] gives " http_proto=h2+h3".
        val labels = protocols.mapNotNull { normalizeHttpProto(it) }.toSortedSet()
        return if (labels.isEmpty()) "" else " $key=" + labels.joinToString("+")
    }

    /**
     * Yields "" when no protocol label survives and there is no arm, so error rows can append it
     * unconditionally.
     */
    fun armNotes(srvProtocols: List<String>, arm: SpeedArm?): String =
        protoNote("srv_proto", srvProtocols) + (arm?.let { " arm=${it.token}" } ?: "")

    /** Akamai edge host (and its encoded IP) from X-Cache plus the serial. */
    fun akamaiMeta(xCache: String?, xSerial: String?): String {
        val parts = buildList {
            if (xCache != null) {
                // Takes the first non-whitespace run after "from" and strips trailing commas.
                // "TCP_HIT from a1-2-3-4.example, ..." yields "a1-2-3-4.example"; with no "from",
                // no edge tokens are written.
                val edge = AKAMAI_EDGE_RE.find(xCache)?.groupValues?.get(1)?.trimEnd(',')
                if (!edge.isNullOrEmpty()) {
                    add("akamai_edge=$edge")
                    // Only hosts shaped "a<digits>-<digits>-<digits>-<digits>." yield an IP, with
                    // the four digit runs copied as written. "a1-2-3-4.example" gives
                    // akamai_edge_ip=1.2.3.4.
                    AKAMAI_IP_RE.find(edge)?.destructured?.let { (a, b, c, d) ->
                        add("akamai_edge_ip=$a.$b.$c.$d")
                    }
                }
            }
            // The serial is written independently of X-Cache, so a row can carry akamai_serial
            // without akamai_edge.
            if (!xSerial.isNullOrEmpty()) add("akamai_serial=$xSerial")
        }
        return if (parts.isEmpty()) "" else " " + parts.joinToString(" ")
    }

    /** Skip marker for a CDN arm; bytes and settle time only when a parallel arm moved data. */
    fun cdnSkipped(
        timestamp: String,
        kind: String,
        conns: Int = 1,
        bytesMoved: Long = 0L,
        elapsedMs: Double = 0.0,
        settleS: Double = 0.0,
    ): CsvRow {
        // Bytes, settle time and rtt appear only for a parallel arm (conns > 1) that moved data. A
        // single-connection skip leaves rtt blank even when bytesMoved is set.
        val moved = conns > 1 && bytesMoved > 0L
        return CsvRow(
            timestampUtc = timestamp,
            measurementType = "cdn_throughput",
            target = OcaArms.target(conns),
            rttMs = if (moved) Fmt.fixed(elapsedMs, 0) else "",
            notes = "skipped=$kind conns=$conns" +
                (if (moved) " bytes=$bytesMoved settle_s=${OcaArms.formatG(settleS)}" else ""),
        )
    }

    /**
     * Builds the session_start row. started, capture_id and file always lead, optional tokens are
     * omitted when null or false, and client and platform are always written with an "android/"
     * prefix.
     */
    fun sessionStart(
        timestamp: String,
        startedIso: String,
        captureId: String,
        file: String,
        ssid: String? = null,
        rssiDbm: Int? = null,
        gateway: String? = null,
        location: String? = null,
        network: String? = null,
        profile: String? = null,
        clientVersion: String,
        platformRelease: String,
        useCellular: Boolean = false,
        ocaArmStart: Int? = null,
        mode: String? = null,
        heavy: Boolean = false,
        sched: Int? = null,
        power: String? = null,
    ): CsvRow {
        val notes = buildString {
            append("started=").append(startedIso)
            append(" capture_id=").append(captureId)
            append(" file=").append(file)
            // interface=cellular appears only when useCellular is set; otherwise no interface
            // token is written.
            if (useCellular) append(" interface=cellular")
            if (ssid != null) append(" ssid=").append(NoteFormat.value(ssid))
            // rssi gets a literal "dBm" suffix here, so -61 becomes "rssi=-61dBm".
            if (rssiDbm != null) append(" rssi=").append(rssiDbm).append("dBm")
            if (gateway != null) append(" gateway=").append(gateway)
            if (location != null) append(" location=").append(NoteFormat.value(location))
            if (network != null) append(" network=").append(NoteFormat.value(network))
            if (profile != null) append(" profile=").append(profile)
            if (ocaArmStart != null) append(" oca_arm_start=").append(ocaArmStart)
            append(" client=android/").append(clientVersion)
            append(" platform=android/").append(platformRelease)
            if (mode != null) append(" mode=").append(mode)
            if (heavy) append(" schedule=intensive")
            if (sched != null) append(" sched=").append(sched)
            if (power != null) append(" power=").append(power)
        }
        return CsvRow(
            timestampUtc = timestamp,
            measurementType = "session_start",
            notes = notes,
        )
    }

    /**
     * This is a further session_start row, linked to the first by the same capture_id.
     */
    fun sessionEgressIp(timestamp: String, captureId: String, egressIp: String): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "session_start",
        notes = "capture_id=$captureId egress_ip=$egressIp",
    )

    /**
     * The output of plan.sessionNotes() is appended right after the capture id with no separator
     * added here.
     */
    fun sessionSpeedArm(timestamp: String, captureId: String, plan: SpeedArmPlan): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "session_start",
        notes = "capture_id=$captureId" + plan.sessionNotes(),
    )

    /**
     * reason and heavy_extras are inserted verbatim and omitted when null.
     */
    fun sessionEnd(
        timestamp: String,
        stoppedIso: String,
        durationSeconds: Double,
        reason: String? = null,
        heavyExtras: String? = null,
    ): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "session_end",
        notes = "stopped=$stoppedIso duration=${Fmt.seconds(durationSeconds)}s" +
            (if (reason == null) "" else " reason=$reason") +
            (if (heavyExtras == null) "" else " heavy_extras=$heavyExtras"),
    )

    /**
     * Skip / error row for the hosted-video probe, so analyzers can show
     * "no video data" rather than silent absence.
     *
     * @param err free-text reason; only emitted for `error` / `timeout` skips.
     * @param content flat content keys merged ahead of the row's own keys.
     */
    fun hostedVideoSkipped(
        timestamp: String,
        phase: String,
        reason: String,
        runIdx: Int? = null,
        playerVersion: String? = null,
        elapsedMs: Long? = null,
        err: String? = null,
        content: Map<String, String> = emptyMap(),
    ): CsvRow {
        // The linked map preserves insertion order, which fixes where this row's keys appear when
        // merged.
        val fields = linkedMapOf<String, String>()
        fields["phase"] = phase
        runIdx?.let { fields["hv_run_idx"] = it.toString() }
        fields["codec"] = "h264"
        fields["player"] = "exoplayer"
        playerVersion?.let { fields["player_version"] = it }
        elapsedMs?.let { fields["elapsed_ms"] = it.toString() }
        fields["verdict_calibrated"] = "false"
        fields["skipped"] = reason
        // err is meaningful for timeout / error skips only.
        if ((reason == "error" || reason == "timeout") && err != null) {
            fields["err"] = err
        }
        // Content first; the row's own keys win on collision.
        val notes = HostedVideoKeys.notes(content + fields)
        return CsvRow(
            timestampUtc = timestamp,
            measurementType = "hosted_video",
            target = "hosted_video",
            notes = notes,
        )
    }

    /** Per-run hosted-video summary row. */
    fun hostedVideoSummary(
        timestamp: String,
        values: Map<String, String>,
        startupMs: Int?,
        medianSegMbps: Double?,
    ): CsvRow {
        // A null startup time leaves the rtt column blank rather than writing "0".
        val rtt = startupMs?.toString() ?: ""
        val segMbps = if (medianSegMbps != null) {
            // Locale.ROOT forces a '.' decimal separator regardless of device locale, and rounding
            // is half-up, e.g. 3.456 becomes "3.46".
            String.format(Locale.ROOT, "%.2f", medianSegMbps)
        } else {
            ""
        }
        return CsvRow(
            timestampUtc = timestamp,
            measurementType = "hosted_video",
            target = "hosted_video",
            rttMs = rtt,
            throughputMbps = segMbps,
            notes = HostedVideoKeys.notes(values),
        )
    }

    /** Per-poll hosted-video time-series row (type=hosted_video_sample). */
    fun hostedVideoSample(
        timestamp: String,
        values: Map<String, String>,
    ): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "hosted_video_sample",
        target = "hosted_video",
        notes = HostedVideoKeys.notes(values, HostedVideoKeys.SAMPLE_KEYS),
    )

    /** Heavy-probes transition row. */
    fun heavyEvent(timestamp: String, reason: String): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "session_event",
        notes = "probe=heavy reason=$reason",
    )

    /**
     * No-connectivity episode transition row, emitted once per episode edge.
     * `off` also carries the escalation `reason` when known; `elapsed` is the
     * episode's duration in seconds. Notes only — no metric columns.
     */
    fun noInternetEvent(
        timestamp: String,
        on: Boolean,
        elapsedS: Long,
        offReason: String? = null,
    ): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "session_event",
        notes = (if (on) "no_internet_on" else "no_internet_off") +
            // reason on `off` only
            (if (!on && offReason != null) " reason=$offReason" else "") +
            " elapsed=${elapsedS}s",
    )

    /** Tag a row as belonging to the heavy band by appending ` slot=heavy` to its notes. */
    fun withHeavySlot(row: CsvRow): CsvRow = row.copy(notes = row.notes + " slot=heavy")

    /** A user note row — type=`note`, metrics blank. */
    fun note(timestamp: String, text: String): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "note",
        notes = text,
    )

    /**
     * One row per directional echo: `rtt` = the round trip, `loss`=0, `seq` =
     * the client seq; the reflector generation, reflector id, reflector seq
     * and the raw forward/reverse deltas ride in notes.
     */
    fun directional(
        timestamp: String,
        target: String,
        gen: Int,
        rttMs: Double,
        clientSeq: Int,
        reflectorSeq: Int,
        fwdRawMs: Double,
        revRawMs: Double,
        refl: String,
    ): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "directional",
        target = target,
        rttMs = Fmt.rtt(rttMs),
        lossBool = "0",
        seq = clientSeq.toString(),
        notes = "gen=$gen refl=${reflScrub(refl)} rseq=$reflectorSeq " +
            "fwd_raw=${Fmt.fixed(fwdRawMs, 3)} rev_raw=${Fmt.fixed(revRawMs, 3)}",
    )

    /** A directional echo that never came back — `loss=1`, client seq, no rtt. */
    fun directionalLoss(
        timestamp: String,
        target: String,
        gen: Int,
        clientSeq: Int,
    ): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "directional",
        target = target,
        lossBool = "1",
        seq = clientSeq.toString(),
        notes = "gen=$gen",
    )

    /** Directional-probe session event; notes are passed through as given. */
    fun directionalSessionEvent(
        timestamp: String,
        notes: String,
    ): CsvRow = CsvRow(
        timestampUtc = timestamp,
        measurementType = "session_event",
        notes = notes,
    )

    /**
     * Scrub the echoed `refl` identifier to `[A-Za-z0-9_-]`, invalid characters
     * replaced with `_`, so it cannot break the note grammar.
     */
    fun reflScrub(s: String): String =
        s.map { c ->
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '_' || c == '-') c else '_'
        }.joinToString("")

}
