/*
 * Maps a Wi-Fi frequency in MHz to a band label and a channel number, returning null for
 * frequencies outside every listed range.
 */
package com.belreno.android.probes

/**
 * Wi-Fi frequency→band/channel classification for the `band`/`channel` columns.
 */
object WifiBands {
    @Suppress("MagicNumber")
    fun bandFor(freqMhz: Int): String? = when {
        freqMhz in 2400..2500 -> "2.4GHz"
        freqMhz in 4900..5895 -> "5GHz"
        freqMhz in 5925..7125 -> "6GHz"
        else -> null
    }

    @Suppress("MagicNumber")
    fun channelFor(freqMhz: Int): Int? = when {
        freqMhz == 2484 -> 14
        // Integer division, so 2437 MHz gives (2437 - 2407) / 5 = 6.
        freqMhz in 2412..2472 -> (freqMhz - 2407) / 5
        freqMhz in 4900..5895 -> (freqMhz - 5000) / 5
        // 5955 MHz gives (5955 - 5950) / 5 = 1.
        freqMhz in 5925..7125 -> (freqMhz - 5950) / 5
        else -> null
    }
}
