/*
 * Turns one capture CSV row into a timed probe sample. It returns null for an unknown measurement
 * type, a value that doesn't parse, a throughput row with no display Mbps, or a stall row. DNS
 * time is stored in rttMs, and throughput samples are never marked as loss.
 */
package com.belreno.android.model

data class ProbeSample(
    val elapsedMs: Long,
    val probeType: String,
    val target: String,
    val loss: Boolean,
    val rttMs: Double? = null,
    val throughputMbps: Double? = null,
) {
    companion object {
        fun from(row: CsvRow, elapsedMs: Long): ProbeSample? {
            // Only the exact string "1" counts as loss.
            val isLoss = row.lossBool == "1"
            return when (row.measurementType) {
                "dns" -> {
                    val dns = if (isLoss) null else row.dnsMs.toDoubleOrNull()
                    // A lost probe keeps a null time, but a row that isn't lost and whose value
                    // fails to parse is dropped.
                    if (dns == null && !isLoss) return null
                    ProbeSample(elapsedMs, "dns", row.target, isLoss, rttMs = dns)
                }
                "directional", "tcp", "http", "ping", "quic", "udp" -> {
                    val rtt = if (isLoss) null else row.rttMs.toDoubleOrNull()
                    if (rtt == null && !isLoss) return null
                    ProbeSample(elapsedMs, row.measurementType, row.target, isLoss, rttMs = rtt)
                }
                "cdn_throughput", "throughput_down", "throughput_up" -> {
                    // Stall rows carry no throughput sample.
                    if (NetflixResult.isStallRow(row)) return null
                    val mbps = row.displayMbps() ?: return null
                    ProbeSample(elapsedMs, row.measurementType, row.target, false, throughputMbps = mbps)
                }
                else -> null
            }
        }
    }
}
