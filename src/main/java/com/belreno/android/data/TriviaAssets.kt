/*
 * Builds a TriviaContent from bundled JSON assets: each pack in FACT_PACKS is read via
 * BundledAssets.readText and parsed into facts keyed by file name, then appreciation.json supplies
 * the messages. Both parsers expect a top-level array of objects, and read or parse errors reach
 * the caller.
 */
package com.belreno.android.data

import android.content.Context
import com.belreno.android.model.TriviaContent
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Loads the bundled fact packs + appreciation messages into a [TriviaContent]. */
object TriviaAssets {
    /** The bundled fact packs (fun-fact categories). */
    val FACT_PACKS = listOf(
        "aviation_facts.json",
        "internet_facts.json",
        "physics_of_flight_facts.json",
        "physics_of_comms_facts.json",
        "movies_facts.json",
        "nature_facts.json",
        "geography_facts.json"
    )

    /**
     * Any one unreadable or malformed pack fails the whole load; durationSecs and isFlight pass
     * through unchanged.
     */
    @Throws(IOException::class, JSONException::class)
    fun load(context: Context, durationSecs: Double?, isFlight: Boolean = false): TriviaContent {
        // Keys drop the suffix, e.g. "nature_facts.json" becomes "nature_facts".
        val facts = FACT_PACKS.associate { pack ->
            pack.removeSuffix(".json") to parseFacts(BundledAssets.readText(context, pack))
        }
        val appreciations = loadAppreciations(context)
        return TriviaContent(facts, appreciations, durationSecs, isFlight)
    }

    /** Reload just the appreciation pool. */
    @Throws(IOException::class, JSONException::class)
    fun loadAppreciations(context: Context): List<TriviaContent.Appreciation> =
        parseAppreciations(BundledAssets.readText(context, "appreciation.json"))

    @Throws(JSONException::class)
    private fun parseFacts(json: String): List<TriviaContent.Fact> {
        val array: JSONArray = JSONArray(json)
        return (0 until array.length()).map {
            val obj: JSONObject = array.getJSONObject(it)
            // optString gives an empty string for a missing field, so such entries still become
            // Facts; a non-object element throws JSONException.
            TriviaContent.Fact(obj.optString("category"), obj.optString("fact"))
        }
    }

    @Throws(JSONException::class)
    private fun parseAppreciations(json: String): List<TriviaContent.Appreciation> {
        val array: JSONArray = JSONArray(json)
        return (0 until array.length()).map {
            val obj: JSONObject = array.getJSONObject(it)
            // Missing fields likewise become empty strings here.
            TriviaContent.Appreciation(obj.optString("category"), obj.optString("message"))
        }
    }
}
