/*
 * Holds the string contract for hosted_video notes: measurement types, phase codes, fixed player,
 * codec and metrics-source values, the allowed skip reasons, error classes and cache statuses, and
 * the ordered key lists. notes() turns a value map into one space-separated line, ordered by
 * SUMMARY_KEYS or by SAMPLE_KEYS when those are passed in.
 */
package com.belreno.android.model

/**
 * The key contract for hosted_video summary and sample notes.
 */
object HostedVideoKeys {
    const val MEASUREMENT_TYPE = "hosted_video"
    const val SAMPLE_MEASUREMENT_TYPE = "hosted_video_sample"
    const val TARGET = "hosted_video"

    const val PHASE_FORCED = "F"
    const val PHASE_ABR = "A"
    const val PHASE_CEILING_MB = 45

    const val SKIP_NOT_IMPLEMENTED = "not_implemented"

    const val PLAYER = "exoplayer"
    const val METRICS_SRC = "media3"
    const val CODEC = "h264"

    const val MB = 1_000_000L

    /**
     * SKIP_NOT_IMPLEMENTED is also listed here, so it is among the accepted skip reasons.
     */
    val SKIP_REASONS = listOf(
        "late", "disabled", "backgrounded", "codec", "metered", "budget", "timeout", "stopped", "error",
        SKIP_NOT_IMPLEMENTED, "link_down",
    )
    val ERR_CLASSES = listOf("http", "dns", "tcp", "tls", "timeout", "codec", "other")
    val CACHE_STATUSES = listOf("HIT", "MISS", "BYPASS")

    val SUMMARY_KEYS = listOf(
        "phase", "hv_run_idx",
        "hv_content", "hv_rung",
        "codec", "player", "player_version", "metrics_src", "hv_src", "hv_exp", "hv_pack", "hv_ctx", "hv_404",
        "elapsed_ms",
        "hv_f_s", "hv_a_s", "gap_s", "hv_slot",
        "startup_ms", "startup_player_ms", "play_start_ms", "startup_src",
        "render", "tile_px",
        "dns_ms", "connect_ms", "tls_ms", "setup_ms", "mvp_ms", "media_pl_ms", "init_ms", "seg1_ms", "first_frame_ms",
        "stall_count", "stall_ms", "buffer_ahead_s", "dropped_frames", "total_frames",
        "rendition_kbps", "switch_count", "time_to_top_sustainable_ms",
        "seg_n", "seg_ttfb_ms", "pct_seg_rt", "bytes",
        "http_proto", "ech", "hv_cache", "hv_cache_src", "hv_miss_segs",
        "hv_colo",
        "bad_timing_n",
        "avm_nil_events", "error_log_n",
        "missing_timing_n",
        "verdict_calibrated",
        "skipped", "err", "err_domain", "err_code", "err_stream",
    )

    /**
     * Begins with the same run-identifying keys as SUMMARY_KEYS, phase through hv_rung, so sample
     * rows line up with their summary.
     */
    val SAMPLE_KEYS = listOf(
        "phase", "hv_run_idx",
        "hv_content", "hv_rung",
        "seq", "t_offset_s",
        "buffer_ahead_s", "rendition_kbps",
        "stalled", "stall_count", "dropped_frames", "total_frames", "bytes",
    )

    /** Renders a notes string of `key=value` pairs in the order of [keys], skipping keys
     *  without a value; any value key outside [keys] is rejected. */
    fun notes(values: Map<String, String>, keys: List<String> = SUMMARY_KEYS): String {
        // Checks only key names, not values, and throws IllegalArgumentException naming each stray
        // key; an empty map passes.
        require(keys.containsAll(values.keys)) {
            "hosted_video key outside the contract: ${values.keys - keys.toSet()}"
        }
        // Output order follows keys, not the map: {elapsed_ms=12, phase=F} renders as "phase=F
        // elapsed_ms=12". Only missing keys are skipped, so an empty value still renders as
        // "key=".
        return keys.mapNotNull { key -> values[key]?.let { "$key=$it" } }.joinToString(" ")
    }
}
