package com.belreno.android.model

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Locale-independent fixed-decimal formatting for live metrics. Numbers are formatted
 * with `BigDecimal` + explicit scale + `HALF_EVEN` + `toPlainString()`, so the decimal
 * separator is always '.' regardless of the device locale.
 */
object Fmt {
    /**
     * BigDecimal(Double) uses the exact binary value, so 2.675 rounds to "2.67"; NaN or infinity
     * throws NumberFormatException.
     */
    fun fixed(value: Double, decimals: Int): String =
        BigDecimal(value).setScale(decimals, RoundingMode.HALF_EVEN).toPlainString()

    fun rtt(ms: Double): String = fixed(ms, 2)

    fun mbps(value: Double): String = fixed(value, 2)

    fun dns(ms: Double): String = fixed(ms, 1)

    /**
     * HALF_EVEN at scale 0: 2.5 gives "2", 3.5 gives "4".
     */
    fun seconds(value: Double): String = fixed(value, 0)

    // A whole-dBm integer, rendered as-is.
    fun rssi(dbm: Int): String = dbm.toString()
}
