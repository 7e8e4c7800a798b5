package com.belreno.android.model

/**
 * Inflight Wi-Fi detection. Holds only the matching logic; the airline data (SSID
 * patterns, flight-number prefixes, captive-portal domains) is passed in as an
 * [AirlineData] built from a list of [Airline]s.
 * EAN detection checks for an `ean` token first, then falls back to the SSID patterns
 * of airlines whose primary provider is EAN.
 */
object FlightDetector {
    private const val EAN_TOKEN_PATTERN = "\\bean\\b"
    private val AIRPORT_PAIR = Regex("\\b[A-Z]{3}\\s*[-–/]\\s*[A-Z]{3}\\b")
    // Known aviation Wi-Fi providers and portals (Panasonic/Anuvu, Gogo, ATG, EAN,
    // JetConnex, PAC, the Southwest WiFi portal).
    private val AVIATION_PROVIDER =
        Regex("panasonic|anuvu|gogo|\\batg\\b|\\bean\\b|jet ?connex|\\bpac\\b|southwestwifi", RegexOption.IGNORE_CASE)
    private val EAN_TOKEN = Regex(EAN_TOKEN_PATTERN)

    data class Airline(
        val ssidPatterns: List<String>,
        val iataCode: String?,
        val icaoCode: String?,
        val captivePortalDomains: List<String> = emptyList(),
        val primaryProviders: List<String> = emptyList(),
    )

    data class AirlineData(
        val ssids: Set<String>,
        val portals: Set<String>,
        val flightCodePattern: List<String>,
        // Lowercased SSID patterns of the airlines that actually run EAN. An empty SSID
        // pattern must never match every network, so [provider] skips empty ones.
        val eanSsids: Set<String> = emptySet(),
    ) {
        companion object {
            val EMPTY: AirlineData = AirlineData(emptySet(), emptySet(), emptyList(), emptySet())

            fun build(airlines: List<Airline>): AirlineData {
                val ssids = mutableSetOf<String>()
                val eanSsids = mutableSetOf<String>()
                val portals = mutableSetOf<String>()
                val codes = mutableSetOf<String>()
                for (a in airlines) {
                    for (s in a.ssidPatterns) ssids.add(s.lowercase())
                    // Only airlines whose primary inflight provider is EAN feed the
                    // airline-SSID fallback.
                    if ("ean" in a.primaryProviders) {
                        for (s in a.ssidPatterns) eanSsids.add(s.lowercase())
                    }
                    for (d in a.captivePortalDomains) portals.add(d.lowercase())
                    // Empty codes are dropped because an empty code would turn the flight-number
                    // pattern into a bare 1-4 digit number and match almost any text.
                    a.iataCode?.takeIf { it.isNotEmpty() }?.let { codes.add(it) }
                    a.icaoCode?.takeIf { it.isNotEmpty() }?.let { codes.add(it) }
                }
                // Longest codes first, so ICAO codes are tried before IATA codes; any match
                // returns true, so the order changes only which code is tried first.
                return AirlineData(ssids, portals, codes.sortedByDescending { it.length }, eanSsids)
            }
        }
    }

    /**
     * Name the inflight Wi-Fi provider from the network and location text, only when the
     * median RTT lies between 60 and 200 ms. Returns "EAN" or null.
     */
    fun provider(network: String, location: String, rttP50Ms: Double?, data: AirlineData): String? {
        val rtt = rttP50Ms ?: return null
        // Both bounds are inclusive: 60.0 and 200.0 pass, 59.9 returns null.
        if (rtt < 60.0 || rtt > 200.0) return null
        // EAN_TOKEN has no IGNORE_CASE, so lowercasing here is what lets "EAN" match.
        val combined = (network + " " + location).lowercase()
        if (EAN_TOKEN.containsMatchIn(combined)) return "EAN"
        if (data.eanSsids.any { it.isNotEmpty() && combined.contains(it) }) return "EAN"
        return null
    }

    fun isFlight(network: String, location: String, data: AirlineData): Boolean {
        val n = network.lowercase()
        val combined = (network + " " + location).lowercase()
        if (combined.contains("inflight") || combined.contains("in-flight")) return true
        // Exact match on the network name alone; portal domains below are substrings of network
        // plus location.
        if (data.ssids.any { n == it }) return true
        if (data.portals.any { combined.contains(it) }) return true
        // Known aviation provider (Gogo, Panasonic/Anuvu, ATG, ...) by SSID or provider token.
        if (AVIATION_PROVIDER.containsMatchIn(combined)) return true
        // Checked one string at a time so a prefix ending the network and digits starting the
        // location, such as "UA" and "123", never join into "UA 123".
        if (matchesFlightCodeOrPair(network, data) || matchesFlightCodeOrPair(location, data)) return true
        return false
    }

    // Word-bounded flight-number prefix followed by 1-4 digits, or an airport pair
    // such as "JFK-LAX".
    private fun matchesFlightCodeOrPair(text: String?, data: AirlineData): Boolean {
        if (text.isNullOrEmpty()) return false
        // Uppercasing lets AIRPORT_PAIR match lowercase text too, e.g. "jfk-lax".
        val u = text.uppercase()
        for (code in data.flightCodePattern) {
            // The code is escaped so it matches literally; "UA" matches "UA123" and "UA 123", but
            // not "UA12345" or "XUA12".
            if (Regex("\\b${Regex.escape(code)}\\s*\\d{1,4}\\b").containsMatchIn(u)) return true
        }
        return AIRPORT_PAIR.containsMatchIn(u)
    }
}
