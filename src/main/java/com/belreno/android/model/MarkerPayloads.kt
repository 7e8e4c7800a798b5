package com.belreno.android.model

/**
 * JSON bodies of the capture markers ([MarkerKind]). Keys are the parameter names in snake_case,
 * less an `Iso` suffix; unknown (null) values are written as JSON `null`.
 */
object MarkerPayloads {
    /** Body of the session-start marker; [capturedOn] is the network, [capturedAt] the location. */
    fun start(
        sessionId: String,
        startTimeIso: String,
        version: String,
        platform: String,
        plannedDurationSec: Long,
        privacy: String,
        capturedOn: String?,
        capturedAt: String?,
    ): String = JsonObject()
        .str("session_id", sessionId)
        .str("start_time", startTimeIso)
        .str("version", version)
        .str("platform", platform)
        .int("planned_duration_sec", plannedDurationSec)
        .str("privacy", privacy)
        .str("captured_on", capturedOn)
        .str("captured_at", capturedAt)
        .build()

    /** Body of the session-end marker. */
    fun end(
        sessionId: String,
        endTimeIso: String,
        endReason: String,
        durationSec: Long,
        pingSamples: Int,
        lossCount: Int,
        speedTestCount: Int,
        version: String,
        platform: String,
        fileSize: Long,
        autoUpload: Boolean,
        singleInterface: Boolean,
        downMbps: Double?,
        upMbps: Double?,
        latestRttMs: Double?,
    ): String = JsonObject()
        .str("session_id", sessionId)
        .str("end_time", endTimeIso)
        .str("end_reason", endReason)
        .int("duration_sec", durationSec)
        .intValue("ping_samples", pingSamples)
        .intValue("loss_count", lossCount)
        .intValue("speed_test_count", speedTestCount)
        .str("version", version)
        .str("platform", platform)
        .int("file_size", fileSize)
        .bool("auto_upload", autoUpload)
        .bool("single_interface", singleInterface)
        .num("down_mbps", downMbps)
        .num("up_mbps", upMbps)
        .num("latest_rtt_ms", latestRttMs)
        .build()

    /**
     * Body of heartbeat 0: preflight reachability, RTT and GEO flag, the gauge download and the
     * trusted upload rate. The last two are passed positionally, so the order here is fixed.
     */
    fun heartbeatZero(
        captureId: String,
        now: String,
        appVersion: String,
        platform: String,
        success: Boolean,
        msSinceStart: Long,
        pingSamples: Int,
        edgeReachable: Boolean,
        edgeRttMs: Double?,
        isGeo: Boolean?,
        gaugeDownMbps: Double?,
        trustedUpMbps: Double?,
    ): String = JsonObject()
        .str("capture_id", captureId)
        .str("now", now)
        .str("app_version", appVersion)
        .str("platform", platform)
        .bool("success", success)
        .int("ms_since_start", msSinceStart)
        .intValue("ping_samples", pingSamples)
        .bool("edge_reachable", edgeReachable)
        .num("edge_rtt_ms", edgeRttMs)
        .bool("is_geo", isGeo)
        .num("gauge_down_mbps", gaugeDownMbps)
        .num("trusted_up_mbps", trustedUpMbps)
        .build()

    /** Body of a periodic live-metrics heartbeat, numbered by [index] from 1. */
    fun heartbeat(
        captureId: String,
        now: String,
        index: Int,
        appVersion: String,
        platform: String,
        msSinceStart: Long,
        pingSamples: Int,
        edgeReachable: Boolean,
        downMbps: Double?,
        upMbps: Double?,
        latestPingMs: Double?,
    ): String = JsonObject()
        .str("capture_id", captureId)
        .str("now", now)
        .intValue("index", index)
        .str("app_version", appVersion)
        .str("platform", platform)
        .int("ms_since_start", msSinceStart)
        .intValue("ping_samples", pingSamples)
        .bool("edge_reachable", edgeReachable)
        .num("down_mbps", downMbps)
        .num("up_mbps", upMbps)
        .num("latest_ping_ms", latestPingMs)
        .build()

    /** Body of the rating marker; [rating] is the 1-5 score, null unless submitted. */
    fun rating(
        captureId: String,
        state: String,
        ratedAtIso: String?,
        rating: Int?,
        causePartition: String?,
        linkClass: String?,
        modeledMos: String?,
    ): String = JsonObject()
        .str("capture_id", captureId)
        .str("state", state)
        .str("rated_at", ratedAtIso)
        .intValue("rating", rating)
        .str("cause_partition", causePartition)
        .str("link_class", linkClass)
        .str("modeled_mos", modeledMos)
        .build()
}
