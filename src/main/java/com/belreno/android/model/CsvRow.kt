package com.belreno.android.model

/**
 * One row of the CSV log. Every field is kept as a string so the row
 * can be written without further conversion.
 */
data class CsvRow(
    val timestampUtc: String,
    val measurementType: String = "",
    val target: String = "",
    val rttMs: String = "",
    val lossBool: String = "",
    val seq: String = "",
    val hopCount: String = "",
    val throughputMbps: String = "",
    val dnsMs: String = "",
    val burstSize: String = "",
    val notes: String = ""
) {
    /**
     * Order must match CsvColumns.ALL, because the header and rows are joined by position and
     * nothing checks that column names line up.
     */
    fun values(): List<String> = listOf(
        timestampUtc,
        measurementType,
        target,
        rttMs,
        lossBool,
        seq,
        hopCount,
        throughputMbps,
        dnsMs,
        burstSize,
        notes
    )
}
