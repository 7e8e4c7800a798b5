package com.belreno.android.model

import java.security.MessageDigest

/**
 * Collected-output privacy transform: hashes or omits private values in
 * meta fields and in the notes column of CSV lines.
 */
object PrivacyTransform {

    /** Note keys whose values are private. */
    private val PRIVATE_FIELDS = listOf(
        "ssid", "bssid", "network", "location", "gateway", "vpn",
        "egress_ip", "nflx_egress_city", "nflx_egress_country",
        "nflx_egress_asn", "nflx_egress_isp",
        "ssid_before", "ssid_after",
    )

    /** Every known note key; a private value ends where the next of these
     *  keys (or a hop key h1, h2, ...) begins. */
    private val ALL_KEYS = listOf(
        "rssi", "noise", "snr", "channel", "tx_rate",
        "channel_width", "band", "phy", "vpn", "started",
        "capture_id", "file", "ssid", "bssid", "network",
        "location", "gateway", "profile", "client", "python",
        "platform", "egress_ip",
        "oca_city", "oca_country", "nflx_egress_city", "nflx_egress_country",
        "nflx_egress_asn", "nflx_egress_isp", "oca_arm_start",
        "mode", "schedule", "sched", "power", "heavy_extras",
        "slot", "reason", "hv_slot",
        "ssid_before", "ssid_after",
        "stalled", "stall_count", "stall_ms", "skipped", "first_hop",
    )

    /**
     * Lookahead body: whitespace, then a known key or a hop key and '='. Keys are escaped so they
     * match literally.
     */
    private val NEXT_KEY = "\\s+(?:(?:${ALL_KEYS.joinToString("|") { Regex.escape(it) }}|h\\d+)=)"
    /**
     * Group 1 keeps the key, so only the dotted IPv4 address is replaced.
     */
    private val HOP_IP_RE = Regex("((?:h\\d+|first_hop)=)\\d+\\.\\d+\\.\\d+\\.\\d+")

    /** "h:" + first 12 chars of lowercase-hex sha256 of UTF-8 bytes */
    fun hash(value: String): String =
        "h:" + MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .substring(0, 12)

    /** null in → null out; otherwise the value is kept, hashed or
     *  omitted according to [mode]. */
    fun applyMeta(value: String?, mode: PrivacyMode): String? {
        if (value == null) return null
        return when (mode) {
            PrivacyMode.INCLUDE -> value
            PrivacyMode.HASH -> hash(value)
            PrivacyMode.OMIT -> null
        }
    }

    /** Applies [mode] to every CRLF-separated line of [content]. */
    fun anonymizeCsv(content: String, mode: PrivacyMode): String {
        if (mode == PrivacyMode.INCLUDE) return content
        // Lines are split only on CRLF, and the same separator is used to rejoin them.
        return content.split("\r\n").joinToString("\r\n") { anonymizeLine(it, mode) }
    }

    private fun anonymizeLine(line: String, mode: PrivacyMode): String {
        // A cheap substring pre-check on the whole line; the per-field regexes below decide what
        // changes.
        val hasPrivate = PRIVATE_FIELDS.any { line.contains("$it=") }
        val hasHop = line.contains("first_hop=") || line.contains("h1=")
        if (!hasPrivate && !hasHop) return line
        // Notes is the 11th field and is kept whole, commas included.
        val parts = line.split(",", limit = 11).toMutableList()
        // A line with fewer than 11 fields has no notes column and passes through untouched.
        if (parts.size < 11) return line
        var notes: String = parts[10]
        // Removes the CSV quoting before matching, turning "" back into ".
        if (notes.length >= 2 && notes.startsWith("\"") && notes.endsWith("\"")) {
            notes = notes.substring(1, notes.length - 1).replace("\"\"", "\"")
        }
        for (f in PRIVATE_FIELDS) {
            // The lazy value runs up to the next known key or the end of the notes, so values
            // containing spaces are covered. (?<!\w) stops "ssid" from matching inside "bssid=".
            notes = Regex("(?<!\\w)${Regex.escape(f)}=(.+?)(?=$NEXT_KEY|$)")
                .replace(notes) { m ->
                    val v = m.groupValues[1].trim()
                    when (mode) {
                        // OMIT drops both key and value, and the gap is collapsed below.
                        PrivacyMode.OMIT -> ""
                        // In HASH mode, an empty value is left as written.
                        PrivacyMode.HASH -> if (v.isNotEmpty()) "$f=${hash(v)}" else m.value
                        PrivacyMode.INCLUDE -> m.value
                    }
                }
        }
        if (hasHop) {
            notes = HOP_IP_RE.replace(notes) { m ->
                when (mode) {
                    PrivacyMode.OMIT -> m.groupValues[1] + "*.*.*.*"
                    PrivacyMode.HASH -> m.groupValues[1] + hash(
                        m.value.substringAfter("=").substringBefore("("),
                    )
                    PrivacyMode.INCLUDE -> m.value
                }
            }
        }
        // Collapses the double spaces left where tokens were removed.
        notes = notes.replace(Regex("  +"), " ").trim()
        // Re-quote the notes field when it needs CSV quoting.
        if (notes.any { it == ',' || it == '"' || it == '\r' || it == '\n' }) {
            // Standard CSV quoting doubles any inner quotes.
            notes = "\"" + notes.replace("\"", "\"\"") + "\""
        }
        parts[10] = notes
        return parts.joinToString(",")
    }

}
