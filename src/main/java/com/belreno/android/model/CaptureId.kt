/*
 * Builds and reads capture identifiers: a base-36 epoch followed by a three-character suffix, a
 * UTC-timestamped CSV filename, and a search for the identifier in the first ten lines of CSV
 * text.
 */
package com.belreno.android.model

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * wm-<epoch-base36><3-char-jitter> capture token, the
 * filename grammar YYYYMMDDTHHMMSSZ and CSV provenance grep.
 */
object CaptureId {
    private const val CHARS = "0123456789abcdefghijklmnopqrstuvwxyz"
    private val FILE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
    private val FROM_CSV = Regex("""capture_id=(wm-[0-9a-z]+)""")

    fun base36(value: Long): String {
        if (value <= 0) return "0"
        val sb = StringBuilder()
        var v = value
        // Digits come out least significant first and are reversed at the end, so 72 gives "02"
        // and then "20".
        while (v > 0) {
            sb.append(CHARS[(v % 36).toInt()])
            v /= 36
        }
        return sb.reverse().toString()
    }

    fun make(epochSeconds: Long, suffix: String) = "wm-${base36(epochSeconds)}$suffix"

    fun randomSuffix(rng: () -> Int) = buildString {
        // The double modulo keeps negative rng values in range, so -1 maps to 35, which is 'z'.
        repeat(3) { append(CHARS[((rng() % 36) + 36) % 36]) }
    }

    fun filename(instant: Instant) = "wifi_capture_${FILE_FORMAT.format(instant)}.csv"

    fun fromCsv(text: String): String? =
        text.lineSequence().take(10).firstNotNullOfOrNull { FROM_CSV.find(it)?.groupValues?.get(1) }
}
