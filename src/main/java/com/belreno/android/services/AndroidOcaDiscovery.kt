package com.belreno.android.services

import android.net.Network
import com.belreno.android.probes.OcaDiscovery
import com.belreno.android.probes.OcaTarget
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Discovers a Netflix OCA via the fast.com endpoints. All traffic is bound to
 * [network] via `network.openConnection`. Runs on `Dispatchers.IO`. Any failure
 * → null.
 *
 * Discovery chain:
 *  1. GET https://fast.com → the embedded `app-*.js` bundle URL
 *     (`/app-<hash>.js`, matched as `src="(/app-…\.js)"`).
 *  2. GET that bundle → the API token (`token:"…"` / `token = "…"` within the JS).
 *  3. GET https://api.fast.com/netflix/speedtest/v2?https=true&token=<T>&urlCount=1 →
 *     JSON with `targets[0].url` (the OCA), `targets[0].location`
 *     (city/country), and a top-level `client` object (the requesting client's
 *     location, ASN and ISP).
 */
class AndroidOcaDiscovery(
    private val network: Network,
    private val timeoutMillis: Int = 10_000,
) : OcaDiscovery {

    /**
     * Network I/O and any thrown error never leave this call; a missing bundle, token or URL
     * returns null, not an exception.
     */
    override suspend fun discover(): OcaTarget? = withContext(Dispatchers.IO) {
        try {
            val home = fetch("https://fast.com")
            val bundlePath = bundleRe.find(home)?.groupValues?.get(1) ?: return@withContext null
            val bundle = fetch("https://fast.com$bundlePath")
            val token = tokenRe.find(bundle)?.groupValues?.get(1) ?: return@withContext null

            val api = fetch(
                "https://api.fast.com/netflix/speedtest/v2?https=true" +
                    "&token=$token&urlCount=1",
            )
            // A non-JSON response throws here and ends as null through the catch below.
            val json = JSONObject(api)
            val targets = json.optJSONArray("targets")
            val firstTarget = targets?.optJSONObject(0)
            // `optString` yields "" for a missing key, so a missing array, first entry or URL all
            // end in the same empty check.
            val url = firstTarget?.optString("url") ?: ""
            if (url.isEmpty()) return@withContext null

            val targetLocation = firstTarget?.optJSONObject("location")
            val (targetCity, targetCountry) = parseLocation(targetLocation)

            val client = json.optJSONObject("client")

            val (clientCity, clientCountry) = parseLocation(client?.optJSONObject("location"))

            OcaTarget(
                url = url,
                host = URI(url).host.orEmpty(),
                serverCity = targetCity,
                serverCountry = targetCountry,
                egressCity = clientCity,
                egressCountry = clientCountry,
                egressAsn = scalarString(client, "asn"),
                egressIsp = scalarString(client, "isp"),
            )
        } catch (e: CancellationException) {
            // Cancellation must propagate; the generic catch below would otherwise turn a
            // cancelled coroutine into a null result.
            throw e
        } catch (_: Exception) {
            // Any resolution failure folds to null (no OCA found).
            null
        }
    }

    private fun fetch(urlStr: String): String {
        // Opening through `network` keeps these requests on that network instead of the default
        // route.
        val conn = network.openConnection(URI(urlStr).toURL()) as HttpURLConnection
        conn.connectTimeout = timeoutMillis
        conn.readTimeout = timeoutMillis
        conn.setRequestProperty("User-Agent", "wifi-monitor/1.0 (network-measurement; aviation)")
        return try {
            // A non-2xx status throws on `inputStream`; `disconnect` still runs and `discover`
            // folds the error to null.
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun parseLocation(loc: JSONObject?): Pair<String?, String?> {
        if (loc == null) return null to null
        // Missing or blank fields become null, so callers never see "".
        val city = loc.optString("city").ifBlank { null }
        val country = loc.optString("country").ifBlank { null }
        return city to country
    }

    /** `optString` trimmed, with blank → null. */
    private fun scalarString(obj: JSONObject?, key: String): String? {
        if (obj == null) return null
        val raw = obj.optString(key) ?: return null
        return raw.trim().ifBlank { null }
    }

    private companion object {
        // fast.com HTML: <script src="/app-a1b2c3.js" ...></script>
        val bundleRe = Regex("src=\"(/app-[a-f0-9]+\\.js)\"")

        // app-*.js: token:"…"  or  token = "…"
        val tokenRe = Regex("token\\s*[:=]\\s*\"([^\"]+)\"")
    }
}
