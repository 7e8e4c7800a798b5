package com.belreno.android.model

/**
 * Merges the user's history with the global preset list into a single, bounded dropdown
 * suggestion list. User history first takes at most [maxUserShare] slots, then presets, then any
 * remaining user history.
 *
 * Matching is case-insensitive and word-prefix: a candidate matches if the query is a prefix of any
 * of its words.
 *
 * Entries are deduplicated case-insensitively (first occurrence wins) and the result is capped at
 * [limit].
 */
object SuggestionMerger {

    fun merge(
        userHistory: List<String>,
        globalPresets: List<String>,
        query: String,
        limit: Int = 7,
        maxUserShare: Int = 5,
    ): List<String> {
        // Filtering keeps input order, so within each source the earlier entry ranks higher.
        val matchedUser = userHistory.filter { matches(it, query) }
        val matchedGlobal = globalPresets.filter { matches(it, query) }

        val seen = HashSet<String>()
        val merged = ArrayList<String>()

        fun take(source: List<String>) {
            for (candidate in source) {
                // Dedup compares lowercased text, so "Home" and "home" collapse to whichever came
                // first, keeping its casing.
                if (seen.add(candidate.lowercase())) {
                    merged.add(candidate)
                    if (merged.size >= limit) return
                }
            }
        }

        // Cap the user's share so global presets come into view, then fall back to presets.
        take(matchedUser.take(minOf(maxUserShare, limit)))

        // With defaults and 9 matching history entries, 5 go in first and presets fill the
        // remaining 2 slots.
        take(matchedGlobal)
        if (merged.size >= limit) return merged

        // Still short: let remaining user history fill the rest.
        take(matchedUser)
        return merged
    }

    /** Runs of characters that are neither letters nor digits; they separate words. */
    private val NON_ALNUM = Regex("[^\\p{L}\\p{N}]+")

    /**
     * Case-insensitive, word-prefix match: true when [query] is a prefix of any word in the
     * candidate. An empty query matches everything.
     */
    private fun matches(candidate: String, query: String): Boolean {
        // Every candidate matches, so the lists are just merged and capped.
        if (query.isEmpty()) return true
        val q = query.lowercase()
        // lowercase() uses Locale.ROOT, so matching doesn't change with the device language.
        val c = candidate.lowercase()
        // Split on every run of non-letter, non-digit characters so each word is matched on its own.
        return c.split(NON_ALNUM).any { word -> word.startsWith(q) }
    }
}
