package com.belreno.android.model

/** Network-name presets: the generic categories first, then the given
 *  airline SSIDs, deduplicated case-insensitively. */
object NetworkPresets {

    val genericCategories: List<String> = listOf(
        "Hotel WiFi", "Office WiFi", "Home WiFi", "Home fiber",
        "Coffee shop", "Public WiFi", "Cellular hotspot",
    )

    fun popular(airlineSsids: List<String>): List<String> {
        val seen = HashSet<String>()
        val out = ArrayList<String>()
        for (name in genericCategories + airlineSsids) {
            // The first spelling seen is kept. Generic categories come first, so an airline SSID
            // equal to one of them ignoring case is dropped.
            if (seen.add(name.lowercase())) out.add(name)
        }
        return out
    }
}
