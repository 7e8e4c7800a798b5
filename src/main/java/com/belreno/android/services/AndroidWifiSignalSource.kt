/*
 * Builds a WifiSignal from one WifiInfo snapshot, returning null when infoSupplier gives none.
 * Sentinel readings become null fields, channel and band are derived from frequency through
 * WifiBands, and the SSID is kept only when fine location is granted.
 */
package com.belreno.android.services

import android.net.wifi.WifiInfo
import com.belreno.android.probes.WifiBands
import com.belreno.android.probes.WifiSignal
import com.belreno.android.probes.WifiSignalSource

/**
 * Android-side accessor that builds a [WifiSignal] from the `WifiInfo` snapshot
 * returned by [infoSupplier].
 */
class AndroidWifiSignalSource(
    private val infoSupplier: () -> WifiInfo?,
) : WifiSignalSource {

    override fun read(fineLocationGranted: Boolean): WifiSignal? {
        val info = infoSupplier() ?: return null

        val freq = info.frequency
        val rssi = info.rssi.takeIf { it != INVALID_RSSI }
        val channel = WifiBands.channelFor(freq)
        val txRate = info.linkSpeed.takeIf { it > 0 }
        val band = WifiBands.bandFor(freq)
        val wifiStandard = phyOf(info.wifiStandard)
        val ssid = if (fineLocationGranted) cleanSsid(info.ssid) else null

        return WifiSignal(
            rssiDbm = rssi,
            channel = channel,
            txRateMbps = txRate,
            band = band,
            phy = wifiStandard,
            ssid = ssid,
        )
    }

    private fun cleanSsid(raw: String?): String? {
        // Both an empty value and the placeholder "<unknown ssid>" count as no SSID; a quoted
        // value such as "\"Cafe\"" becomes Cafe, and a blank result is null.
        if (raw.isNullOrEmpty() || raw == "<unknown ssid>") return null
        return raw.removeSurrounding("\"").takeIf { it.isNotBlank() }
    }

    /**
     * Any code not listed here yields a null phy.
     */
    private fun phyOf(standard: Int): String? = when (standard) {
        4 -> "802.11n"
        5 -> "802.11ac"
        6 -> "802.11ax"
        7 -> "802.11ad"
        8 -> "802.11be"
        else -> null
    }

    private companion object {
        // RSSI value meaning "no signal reading available".
        const val INVALID_RSSI = -127
    }
}
