package com.belreno.android.model

/** Everything needed to build the per-capture `.meta.json` sidecar; assembled
 *  to a string by MetaJson.build. */
object MetaJson {
    data class Input(
        val captureId: String,
        val file: String,
        val dateIso: String,
        val clientVersion: String,
        val uploaderId: String,
        val uploadTimestampIso: String,
        val fileSizeBytes: Long,
        val compressedSizeBytes: Long,
        val location: String?,
        val networkType: String?,
        val throughputUpMbps: Double? = null,
        val privacy: PrivacyMode,
        val cumulativeBytes: Long,
        val metered: Boolean,
        val observedInterface: String = "unknown",
        val thermalStatus: String,
        val batterySaver: Boolean,
        val privateDnsMode: String,
        val autoUpload: Boolean = true,
        // Mode from the session_start marker and the session_end reason.
        // Null when the capture carries none.
        val mode: String? = null,
        val stopReason: String? = null,
        // Writer-stamped schema_version.
        val schemaVersion: Int = SCHEMA_VERSION,
    )

    /** Sidecar (.meta.json) schema version. */
    const val SCHEMA_VERSION = 1

    // Token-anchored pulls: only a whole space/quote/comma-delimited
    // `key=value` pair counts, never a suffix of a longer key.
    private fun tokenRe(key: String): Regex = Regex("""(?:^|[\s,"])$key=([a-z_]+)(?=[\s",]|${'$'})""")

    /**
     * Captured values are limited to lowercase letters and underscores, so `mode=Fast` or `mode=`
     * yields no match.
     */
    private val MODE_RE = tokenRe("mode")
    private val REASON_RE = tokenRe("reason")

    /**
     * Derives a capture's mode and stop reason from its CSV slice.
     * Only session_start/session_end rows are scanned; the FIRST
     * session_start mode wins, the last session_end reason wins.
     */
    fun scheduleFromCsv(csvText: String): Map<String, String> {
        val out = mutableMapOf<String, String>()
        for (ln in csvText.lineSequence()) {
            // A session_start row without a mode token leaves "mode" unset, so a later
            // session_start can still supply it.
            if (ln.contains(",session_start,") && !out.containsKey("mode")) {
                // The continue keeps this row out of the session_end check.
                MODE_RE.find(ln)?.let { out["mode"] = it.groupValues[1] }
                continue
            }
            if (ln.contains(",session_end,")) {
                // Each matching session_end overwrites the previous reason, so the last one in the
                // slice is kept.
                REASON_RE.find(ln)?.let { out["stop_reason"] = it.groupValues[1] }
            }
        }
        return out
    }

    /**
     * Stamps the markers (mode, stop_reason) from the capture's slice into
     * `metaText`. A key already present is never overwritten, so re-running
     * adds nothing. Splices before the final `}` so the markers land inside
     * the object.
     */
    fun withScheduleKeys(metaText: String, csvText: String): String {
        val sched = scheduleFromCsv(csvText)
        // The presence test is textual: `"mode":` anywhere in the text, including inside a nested
        // object, counts as already present.
        val missing = sched.filterKeys { !metaText.contains("\"$it\":") }
        if (missing.isEmpty()) return metaText
        val closeIdx = metaText.lastIndexOf('}')
        // Text with no closing brace is returned unchanged.
        if (closeIdx < 0) return metaText
        val body = metaText.substring(0, closeIdx)
        val fields = missing.entries.joinToString(",") { (key, value) ->
            Json.quote(key) + ":" + Json.quote(value)
        }
        // An empty object needs no separator: `{}` plus mode=auto gives `{"mode":"auto"}`, not
        // `{,"mode":"auto"}`.
        val comma = if (body.trimEnd().endsWith("{")) "" else ","
        return body + comma + fields + metaText.substring(closeIdx)
    }

    /**
     * Assemble the .meta.json string. Location, network type and name pass
     * through the privacy transform first.
     */
    fun build(i: Input): String {
        val maybeLoc = PrivacyTransform.applyMeta(i.location, i.privacy)
        val maybeNet = PrivacyTransform.applyMeta(i.networkType, i.privacy)
        // The name is composed from the raw values and then transformed as one string, e.g. "Home
        // — wifi".
        val maybeName = PrivacyTransform.applyMeta(composeName(i.location, i.networkType), i.privacy)
        var json = JsonObject()
            .str("capture_id", i.captureId)
            .str("file", i.file)
            .str("date", i.dateIso)
            .str("client", "android/" + i.clientVersion)
            .str("platform", "android")
            .str("uploader_id", i.uploaderId)
            .str("upload_timestamp", i.uploadTimestampIso)
            .int("file_size_bytes", i.fileSizeBytes)
            .int("compressed_size_bytes", i.compressedSizeBytes)
        // Null, zero and negative throughput are all omitted rather than written as 0.
        i.throughputUpMbps?.takeIf { it > 0 }?.let { json = json.num("throughput_up_mbps", it) }
        maybeName?.let { json = json.str("name", it) }
        maybeLoc?.let { json = json.str("location", it) }
        maybeNet?.let { json = json.str("network_type", it) }
        json = json
            .bool("hidden", false)
        // Only non-default privacy modes are recorded; INCLUDE leaves the key out.
        if (i.privacy != PrivacyMode.INCLUDE) json = json.str("upload_privacy", i.privacy.name.lowercase())
        if (!i.autoUpload) json = json.bool("auto_upload", false)
        // The resolved mode and closing stop reason, when known.
        i.mode?.let { json = json.str("mode", it) }
        i.stopReason?.let { json = json.str("stop_reason", it) }
        json = json.intValue("schema_version", i.schemaVersion)
            .bool("metered", i.metered)
        // Blank and "unknown" interfaces are both omitted.
        if (i.observedInterface.isNotBlank() && i.observedInterface != "unknown") {
            json = json.str("observed_interface", i.observedInterface)
        }
        json = json
            .int("cumulative_bytes", i.cumulativeBytes)
            .str("thermal_status", i.thermalStatus)
            .bool("battery_saver", i.batterySaver)
            .str("private_dns_mode", i.privateDnsMode)
        return json.build()
    }

    // "Location — Network" when both are known; the known one alone otherwise;
    // null when neither.
    private fun composeName(location: String?, network: String?): String? = when {
        location != null && network != null -> "$location — $network"
        location != null -> location
        network != null -> network
        else -> null
    }
}
