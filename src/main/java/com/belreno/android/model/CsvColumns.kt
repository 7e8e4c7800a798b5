package com.belreno.android.model

/** CSV column names, in output order. */
object CsvColumns {
    /**
     * Reordering these entries changes the column order of the CSV output.
     */
    val ALL = listOf(
        "timestamp_utc", "measurement_type", "target", "rtt_ms", "loss_bool", "seq",
        "hop_count", "throughput_mbps", "dns_ms", "burst_size", "notes"
    )
}
