/*
 * Reads the bundled airline WiFi lookup JSON and turns its "airlines" object into two results:
 * detection data assembled by FlightDetector.AirlineData.build, and an ordered list of preset
 * SSIDs. Each public method rereads and reparses the asset synchronously, so they share no state
 * and can be called in any order. A missing "airlines" object gives AirlineData.EMPTY or an empty
 * list.
 */
package com.belreno.android.data

import android.content.Context
import com.belreno.android.model.FlightDetector

/**
 * Loads `assets/airline_wifi_lookup.json` into the detection-side structures
 * ([FlightDetector.AirlineData]) and the preset-SSID catalog.
 */
object AirlineAssets {

    /**
     * Lower rank sorts earlier in loadPresetSsids, and any region not in this map ranks as
     * Int.MAX_VALUE.
     */
    private val REGION_RANK: Map<String, Int> = mapOf(
        "US" to 0,
        "CA" to 1,
        "EU" to 2,
        "ME" to 3,
        "APAC" to 4,
        "LATAM" to 5,
    )

    fun loadAirlineData(context: Context): FlightDetector.AirlineData {
        val root = BundledAssets.readJson(context, BundledAssets.AIRLINE_LOOKUP)
        val airlinesObj = root.optJSONObject("airlines") ?: return FlightDetector.AirlineData.EMPTY
        val airlines = buildList {
            for (key in airlinesObj.keys().asSequence()) {
                // getJSONObject throws JSONException if an entry under "airlines" is not an
                // object.
                val a = airlinesObj.getJSONObject(key)
                // optString gives an empty string for a missing key, so absent or empty codes both
                // become null, and absent arrays become empty lists.
                add(
                    FlightDetector.Airline(
                        ssidPatterns = a.optJSONArray("ssid_patterns")
                            ?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }.orEmpty(),
                        iataCode = a.optString("iata_code").takeIf { it.isNotEmpty() },
                        icaoCode = a.optString("icao_code").takeIf { it.isNotEmpty() },
                        captivePortalDomains = a.optJSONArray("captive_portal_domains")
                            ?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }.orEmpty(),
                        primaryProviders = a.optJSONArray("primary_providers")
                            ?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }.orEmpty(),
                    )
                )
            }
        }
        return FlightDetector.AirlineData.build(airlines)
    }

    /**
     * First SSID pattern of every airline, ordered by region rank (unknown regions last)
     * and then by airline key.
     */
    fun loadPresetSsids(context: Context): List<String> {
        val root = BundledAssets.readJson(context, BundledAssets.AIRLINE_LOOKUP)
        val airlinesObj = root.optJSONObject("airlines") ?: return emptyList()
        return airlinesObj.keys().asSequence()
            .map { key ->
                val a = airlinesObj.getJSONObject(key)
                val region = a.optString("region").takeIf { it.isNotEmpty() }
                // The takeIf keeps getString(0) off an empty array, so an airline with no patterns
                // yields null and mapNotNull drops it.
                val firstSsid = a.optJSONArray("ssid_patterns")
                    ?.takeIf { it.length() > 0 }
                    ?.getString(0)
                // For example, key "b" in EU, "a" in US and "c" with no region sort as a (0), b
                // (2), c (MAX_VALUE), and equal ranks fall back to key order.
                Triple(key, region, firstSsid)
            }
            .toList()
            .sortedWith(
                compareBy(
                    { entry -> entry.second?.let { region -> REGION_RANK[region] } ?: Int.MAX_VALUE },
                    { entry -> entry.first },
                )
            )
            .mapNotNull { it.third }
    }

}
