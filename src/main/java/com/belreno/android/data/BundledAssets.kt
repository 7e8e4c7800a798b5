package com.belreno.android.data

import android.content.Context
import org.json.JSONObject

/**
 * Reads bundled JSON data (airline WiFi lookup, fact libraries) out of `assets/`.
 */
object BundledAssets {
    /**
     * Names are relative to the assets root and are passed to readText or readJson.
     */
    const val AIRLINE_LOOKUP = "airline_wifi_lookup.json"
    const val APPRECIATION = "appreciation.json"
    const val AVIATION_FACTS = "aviation_facts.json"
    const val GEOGRAPHY_FACTS = "geography_facts.json"
    const val INTERNET_FACTS = "internet_facts.json"
    const val MOVIES_FACTS = "movies_facts.json"
    const val NATURE_FACTS = "nature_facts.json"
    const val PHYSICS_COMMS_FACTS = "physics_of_comms_facts.json"
    const val PHYSICS_FACTS = "physics_of_flight_facts.json"

    /** Read an asset as a UTF-8 string. Runs synchronously; call from a background thread. */
    fun readText(context: Context, name: String): String =
        context.assets.open(name).bufferedReader().use { it.readText() }

    /**
     * Throws JSONException unless the top level is a JSON object; a missing asset fails in open
     * with IOException.
     */
    fun readJson(context: Context, name: String): JSONObject = JSONObject(readText(context, name))
}
