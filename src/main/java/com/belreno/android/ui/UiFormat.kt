package com.belreno.android.ui

import androidx.compose.ui.graphics.Color
import com.belreno.android.model.Fmt
import com.belreno.android.model.PrivacyMode
import com.belreno.android.model.QualityRating
import com.belreno.android.model.formatSpeedMbps
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Em dash shown for missing values. */
const val NO_VALUE = "—"

/** Maps a quality rating to its theme color. */
fun QualityRating.displayColor(): Color = when (this) {
    QualityRating.SUPERIOR -> WmQuality.superior
    QualityRating.EXCELLENT -> WmQuality.excellent
    QualityRating.GOOD -> WmQuality.good
    QualityRating.FAIR -> WmQuality.fair
    QualityRating.IMPAIRED -> WmQuality.impaired
    QualityRating.BROKEN -> WmQuality.broken
}

/** Human-readable quality label, suffixed with " (GEO)" when [isGeo] is set. */
fun QualityRating.displayLabel(isGeo: Boolean): String {
    // Built from the enum constant name, e.g. SUPERIOR → "Superior", so renaming a constant
    // changes the label.
    val capitalized = name.lowercase().replaceFirstChar { it.uppercase() }
    return if (isGeo) "$capitalized (GEO)" else capitalized
}

/** Short label for a privacy mode. */
fun PrivacyMode.label(): String = when (this) {
    PrivacyMode.INCLUDE -> "Include"
    PrivacyMode.HASH -> "Hash"
    PrivacyMode.OMIT -> "Omit"
}

/** Longer description for a privacy mode. */
fun PrivacyMode.description(): String = when (this) {
    PrivacyMode.INCLUDE -> "Upload network details as-is"
    PrivacyMode.HASH -> "Replace with anonymous identifiers"
    PrivacyMode.OMIT -> "Strip network details from uploads"
}

/** Formats a Mbps value, or em dash when absent. */
fun formatMbps(v: Double?): String = v?.let { formatSpeedMbps(it) } ?: NO_VALUE

/** Formats milliseconds without a decimal, or em dash when absent. */
fun formatMs(v: Double?): String = v?.let { "%.0f".format(it) } ?: NO_VALUE

/** Formats a packet-loss value to one decimal, or em dash when absent or not finite. */
fun formatLoss(v: Double?): String =
    if (v == null || v.isInfinite() || v.isNaN()) NO_VALUE else Fmt.fixed(v, 1)

/**
 * Returns age suffix text (without "Updated " prefix) for stale metrics, or null if fresh.
 *
 * Given an update timestamp and current time, returns the stale suffix or null.
 */
fun formatTimeAgo(updatedAtMs: Long?, nowMs: Long): String? {
    if (updatedAtMs == null) return null
    // Integer division drops partial seconds; a future timestamp gives a negative count and is
    // treated as fresh.
    val seconds = ((nowMs - updatedAtMs) / 1000L).toInt()
    // Anything newer than 30 seconds counts as fresh, so no suffix is shown.
    if (seconds < 30) return null
    if (seconds < 90) return "1m ago"
    // Rounds to the nearest minute, e.g. 150 s gives (150 + 30) / 60 = 3 → "3m ago".
    val minutes = (seconds + 30) / 60
    if (minutes < 60) return "${minutes}m ago"
    // Whole hours truncate, e.g. 119 minutes gives 1 → ">1h ago"; from 3570 s on, minutes reach
    // 60.
    val hours = minutes / 60
    return if (hours == 1) ">1h ago" else ">${hours}h ago"
}

/** Epoch-ms date formatter producing e.g. "Jun 9, 11:15 AM". */
private val historyDateFmt: DateTimeFormatter =
    DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US)

/** Formats an epoch-ms timestamp for a history snapshot in the system time zone. */
fun formatHistoryDate(epochMs: Long): String =
    Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).format(historyDateFmt)
