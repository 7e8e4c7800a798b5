package com.belreno.android.services

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/**
 * Requests a network from [ConnectivityManager] and delivers it to callers
 * via callbacks. [useCellular] toggles TRANSPORT_CELLULAR + NET_CAPABILITY_INTERNET
 * vs a Wi-Fi request. The process is bound to the network once it is available.
 *
 * A cellular request is capped at [CELLULAR_REQUEST_TIMEOUT_MS], after which
 * `onUnavailable` fires. [release] unbinds the process and unregisters the callback.
 */
class NetworkProvider(private val cm: ConnectivityManager) {

    fun requestNetwork(
        useCellular: Boolean,
        onAvailable: (Network) -> Unit,
        onLost: () -> Unit,
        onUnavailable: () -> Unit = {},
        onCapabilitiesChanged: (Network, NetworkCapabilities) -> Unit = { _, _ -> },
        onLinkPropertiesChanged: (Network, LinkProperties) -> Unit = { _, _ -> },
    ): ConnectivityManager.NetworkCallback {
        val req = NetworkRequest.Builder().apply {
            if (useCellular) {
                addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } else {
                addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            }
        }.build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The process is bound before the caller runs, so sockets the caller opens in
                // onAvailable already use this network.
                cm.bindProcessToNetwork(network)
                onAvailable(network)
            }
            // Losing the network does not unbind the process; the binding stays until release().
            override fun onLost(network: Network) = onLost()
            override fun onUnavailable() = onUnavailable()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                onCapabilitiesChanged(network, caps)
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) =
                onLinkPropertiesChanged(network, lp)
        }
        // Only cellular requests time out: after 30,000 ms with no match, onUnavailable fires. A
        // Wi-Fi request stays pending until release().
        if (useCellular) cm.requestNetwork(req, callback, CELLULAR_REQUEST_TIMEOUT_MS)
        else cm.requestNetwork(req, callback)
        // Keep this callback and pass it to release(). Until then, the request stays registered
        // and the process stays bound.
        return callback
    }

    fun release(callback: ConnectivityManager.NetworkCallback) {
        // The binding is process-wide, so clearing it returns every later socket to the system
        // default network.
        cm.bindProcessToNetwork(null)
        cm.unregisterNetworkCallback(callback)
    }

    private companion object {
        /** How long a cellular request waits for a network before giving up. */
        private const val CELLULAR_REQUEST_TIMEOUT_MS = 30_000
    }
}
