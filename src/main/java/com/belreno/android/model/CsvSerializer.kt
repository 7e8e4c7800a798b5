package com.belreno.android.model

/**
 * Builds CSV content strings in RFC 4180 style:
 *  - Header row uses [CsvColumns.ALL].
 *  - Fields containing comma, quote, CR or LF are wrapped in double quotes
 *    with internal quotes doubled.
 *  - Rows end with `\r\n`.
 */
object CsvSerializer {

    /** CRLF is the RFC 4180 line terminator. */
    const val LINE_TERMINATOR: String = "\r\n"

    /**
     * Header and rows each end in CRLF, so their outputs concatenate directly.
     */
    fun header(): String = CsvColumns.ALL.joinToString(",") { encodeField(it) } + LINE_TERMINATOR

    fun row(row: CsvRow): String =
        row.values().joinToString(",") { encodeField(it) } + LINE_TERMINATOR

    fun encodeField(value: String): String {
        // Example: a"b,c becomes "a""b,c". Plain values, including empty ones, are written without
        // quotes.
        return if (value.any { it == ',' || it == '"' || it == '\r' || it == '\n' }) {
            val escaped = value.replace("\"", "\"\"")
            "\"$escaped\""
        } else {
            value
        }
    }
}
