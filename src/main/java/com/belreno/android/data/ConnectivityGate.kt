package com.belreno.android.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.belreno.android.model.Targets
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the application context, so keeping a gate around does not keep an Activity alive.
 */
internal class ConnectivityGate(context: Context) {
    private val appContext = context.applicationContext

    // Capabilities of the active (default) network, i.e. the one probes would
    // ride; null when there is no active network.
    private fun defaultCaps(): NetworkCapabilities? {
        // A missing ConnectivityManager is treated the same as having no active network.
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return null
        val active: Network = cm.activeNetwork ?: return null
        return cm.getNetworkCapabilities(active)
    }

    // Transports of the default network as (hasWifi, hasCellular);
    // (false, false) when there is no active network.
    fun currentTransports(): Pair<Boolean, Boolean> {
        val caps = defaultCaps() ?: return false to false
        return (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                to caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
    }

    /**
     * True when the DEFAULT active network (the one probes would ride)
     * is cellular or metered.
     *
     * Cell OR metered Wi-Fi both qualify; any unmetered non-cellular
     * network does not.
     */
    fun onCellularOrMetered(): Boolean {
        // Any exception from the capability queries yields false, the same answer as an unmetered
        // non-cellular network.
        return runCatching {
            val caps = defaultCaps() ?: return@runCatching false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }.getOrDefault(false)
    }

    /**
     * True when the default network is pure cellular — no Wi-Fi transport
     * present.
     */
    fun onCellular(): Boolean {
        return runCatching {
            val caps = defaultCaps() ?: return@runCatching false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }.getOrDefault(false)
    }

    // ── Preflight — decides whether we even attempt to run ──
    suspend fun preflight(): ConnectivityDecision {
        val (wifi, cellular) = currentTransports()
        // Pure cellular returns before any probe, so no test traffic is sent over mobile data.
        // Wi-Fi together with cellular still probes.
        if (!wifi && cellular) return ConnectivityDecision.CELLULAR
        // Either Wi-Fi is present or there's no transport at all: probe basic
        // reachability via TCP.
        return when (check()) {
            ConnectivityResult.INTERNET_REACHABLE -> ConnectivityDecision.PROCEED
            ConnectivityResult.CAPTIVE_PORTAL -> ConnectivityDecision.CAPTIVE_PORTAL
            ConnectivityResult.NO_INTERNET -> ConnectivityDecision.NO_INTERNET
        }
    }

    // ── Connectivity & captive-portal probe (controlled internet traffic) ──
    suspend fun check(): ConnectivityResult = withContext(Dispatchers.IO) {
        // 1) Basic reachability — try TCP connect to well-known DNS resolvers
        //    (Cloudflare first, Google second) on port 443. If either connects,
        //    real internet access exists.
        val reachable = TCP_HOSTS.any { host ->
            tcpReachable(host, 443, TCP_TIMEOUT_MS)
        }
        // The fetch below only runs after a TCP connect succeeded. With both hosts failing, this
        // result takes up to 2 × 3000 ms = 6 s.
        if (!reachable) return@withContext ConnectivityResult.NO_INTERNET

        // 2) Captive-portal discrimination: even if TCP works, a portal might
        //    be intercepting traffic. Fetch a well-known URL — if the real
        //    content doesn't come through, it's a portal.
        if (dnsHijacked()) ConnectivityResult.CAPTIVE_PORTAL
        else ConnectivityResult.INTERNET_REACHABLE
    }

    /** TCP connect attempt — returns true if the host accepted the connection. */
    private fun tcpReachable(host: String, port: Int, timeoutMs: Int): Boolean = runCatching {
        // use closes the socket whether connect succeeds or throws. A timeout or refusal throws,
        // and runCatching turns that into false.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), timeoutMs)
        }
        true
    }.getOrDefault(false)

    /**
     * Detect interception — a captive portal returns its own response
     * instead of the real one. We check for "Success" in the body of a
     * well-known URL. If the literal word is missing the response has
     * been tampered with. Any failure counts as not hijacked.
     */
    private fun dnsHijacked(): Boolean = runCatching {
        // The URL is plain http, so the cast holds and an intercepting portal can serve its own
        // page in place of the real one.
        val conn = (URL(PORTAL_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = HTTP_TIMEOUT_MS
            readTimeout = HTTP_TIMEOUT_MS
        }
        try {
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // The match is case-sensitive and anywhere in the body, so a portal page containing
            // "Success" counts as real internet.
            !body.contains("Success")
        } finally {
            // Runs even when reading throws, so the connection is released before runCatching maps
            // the error to false.
            conn.disconnect()
        }
    }.getOrElse { false }

    private companion object {
        // TCP-connect targets, probed on port 443 (HTTPS).
        val TCP_HOSTS: List<String> = listOf(
            Targets.fixedIp("1.1.1.1"),   // Cloudflare DNS  — primary
            Targets.fixedIp("8.8.8.8"),   // Google DNS      — secondary
        )
        /**
         * Worst case for check() is 3 s + 3 s for TCP, plus 5 s connect and 5 s read for HTTP,
         * about 16 s.
         */
        const val TCP_TIMEOUT_MS = 3000
        const val HTTP_TIMEOUT_MS = 5000
        const val PORTAL_URL = "http://captive.apple.com/hotspot-detect.html"
    }
}
