package com.belreno.android.model

/**
 * Formats one live-tick result row as a single, human-readable cell: `<proto> <target> … <result>`.
 * Each dns / ping / tcp / http / quic sample becomes one short cell; any other `measurement_type`
 * returns null.
 *
 * Pure (no DB, no Android) so the format rules stay unit-testable from a [CsvRow].
 *
 * ```
 * TickFormat.format(row)  // "tcp 1.1.1.1 … 12ms" · null for an unknown type
 * ```
 */
object TickFormat {
    /**
     * Format a result [row] into one cell, or null for an unformatted `measurement_type` or a row with
     * neither a loss nor a time.
     */
    fun format(row: CsvRow): String? {
        val host = row.target.substringBefore(":") // strip "host:port" to just the host
        // Only the exact string "1" counts as a loss.
        val lost = row.lossBool == "1"
        // dns rows read dnsMs; every other type reads rttMs.
        return when (row.measurementType) {
            "dns" -> line("dns", host, lost, row.dnsMs.toDoubleOrNull())
            "ping" -> line("ping", host, lost, row.rttMs.toDoubleOrNull())
            "tcp" -> line("tcp", host, lost, row.rttMs.toDoubleOrNull())
            "http" -> line("http", host, lost, row.rttMs.toDoubleOrNull())
            "quic" -> line("quic", host, lost, row.rttMs.toDoubleOrNull())
            else -> null
        }
    }

    // Separator between the host and the result.
    private const val SEP = " … "

    /** "<label> <host> … <value>ms" or "<label> <host> … loss"; null when there's neither a loss nor a time. */
    private fun line(label: String, host: String, lost: Boolean, rtt: Double?): String? = when {
        // A loss wins over any time on the same row.
        lost -> "$label $host$SEP" + "loss"
        // toInt truncates: 12.9 ms shows as "12ms".
        rtt != null -> "$label $host$SEP" + "${rtt.toInt()}ms"
        else -> null
    }
}
