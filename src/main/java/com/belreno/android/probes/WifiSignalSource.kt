package com.belreno.android.probes

/**
 * Point-in-time Wi-Fi signal source behind [WifiSignalProbe].
 *
 * Returns `null` when there is no reading; the probe then emits nothing
 * for that tick.
 */
interface WifiSignalSource {
    /**
     * Called once per tick with the grant as read at that tick.
     */
    fun read(fineLocationGranted: Boolean): WifiSignal?
}
