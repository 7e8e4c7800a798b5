package com.belreno.android.model

// Pulls the sustained rate written into a speed row's `notes`; callers fall back to throughput_mbps
// when it is absent.
private val SUSTAINED_DISP = Regex("""(?:^|\s)sustained_disp_mbps=([0-9.]+)""")

/**
 * The rate to show for this speed-test row: the sustained rate from `notes` when present,
 * otherwise the plain per-sample rate. Returns null on an error row or an unparseable rate.
 */
fun CsvRow.displayMbps(): Double? {
    // Error rows show nothing, even when a throughput value is present.
    if (notes.startsWith("error")) return null
    SUSTAINED_DISP.find(notes)?.groupValues?.get(1)?.toDoubleOrNull()?.let { return it }
    return throughputMbps.toDoubleOrNull()
}

/**
 * One decimal below 9.95 Mbps, none at or above: "4.5" but "76". Infinite or NaN values show "—".
 */
fun formatSpeedMbps(mbps: Double): String =
    if (mbps.isInfinite() || mbps.isNaN()) "—" else Fmt.fixed(mbps, if (mbps < 9.95) 1 else 0)
