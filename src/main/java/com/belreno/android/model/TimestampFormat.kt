package com.belreno.android.model

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Canonical UTC timestamp formatter for the timestamps this app writes: six fractional digits
 * (microseconds). [formatSeconds] is the whole-second form.
 */
object TimestampFormat {
    /**
     * 'Z' is a literal; withZone(UTC) is what lets an Instant be formatted at all and fixes the
     * fields to UTC.
     */
    private val FORMATTER =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC)

    /** Whole-second form, without a fractional part. */
    private val SECONDS_FORMATTER =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)

    fun format(instant: Instant): String = FORMATTER.format(instant)

    /** Formats [instant] in UTC to whole seconds. */
    fun formatSeconds(instant: Instant): String = SECONDS_FORMATTER.format(instant)

    /**
     * Parse a row's `timestamp_utc` back to epoch-millis, or null when it doesn't match [FORMATTER].
     */
    fun parseEpochMillis(timestampUtc: String): Long? = runCatching {
        // Strict pattern: a whole-second string from formatSeconds yields null, and toEpochMilli
        // drops the sub-millisecond digits.
        LocalDateTime.parse(timestampUtc, FORMATTER).toInstant(ZoneOffset.UTC).toEpochMilli()
    }.getOrNull()
}
