/*
 * Rotates waiting-screen text: the init block builds a shuffled deck for each weighted fact pack
 * and a cumulative weight table, and it filters and shuffles the appreciation messages. Each
 * next() call increments a shared counter. Every fifth call returns an appreciation when any
 * exist, and all other calls go to nextFact(). nextFact() picks a pack by weighted draw and
 * advances that pack's own cursor, reshuffling the deck once it runs out.
 */
package com.belreno.android.model

import kotlin.random.Random

/**
 * Produces the waiting-screen content rotation: roughly every fifth tick shows a shuffled
 * emotional-support appreciation card, every other tick shows a fact drawn from a weighted
 * fact-pack deck.
 */
public class TriviaContent(
    factsByPack: Map<String, List<Fact>>,
    appreciations: List<Appreciation>,
    durationSecs: Double? = null,
    isFlight: Boolean = false,
    private val random: Random = Random.Default,
) {
    public data class Fact(val category: String, val fact: String)
    public data class Appreciation(val category: String, val message: String)

    /**
     * Keyed by pack name. A pack gets a deck only if it has facts and a positive weight, and its
     * cursor holds the next index to read.
     */
    private val decks: MutableMap<String, MutableList<String>> = mutableMapOf()
    private val cursors: MutableMap<String, Int> = mutableMapOf()
    private var callCount: Int = 0
    /**
     * Running totals of normalized weights in pack order, rising to about 1.0. Five ground packs
     * at 0.20 give 0.2, 0.4, 0.6, 0.8, 1.0.
     */
    private val cumWeights: List<Pair<String, Double>>
    private val shuffledAppreciations: MutableList<String>
    private var appreciationIndex: Int = 0

    /** Convenience init using a single `"_flat"` pool. */
    public constructor(
        facts: List<Fact>,
        appreciations: List<Appreciation>,
        durationSecs: Double? = null,
        random: Random = Random.Default,
    ) : this(mapOf(FLAT_POOL to facts), appreciations, durationSecs, false, random)

    init {
        val weights = if (isFlight) FLIGHT_WEIGHTS else GROUND_WEIGHTS
        // Known packs in FACT_PACKS order, unknown ones last.
        val sortedPacks = factsByPack.keys.sortedWith { a, b ->
            val ia = FACT_PACKS.indexOf(a).takeIf { it >= 0 } ?: Int.MAX_VALUE
            val ib = FACT_PACKS.indexOf(b).takeIf { it >= 0 } ?: Int.MAX_VALUE
            // Unknown packs all tie at Int.MAX_VALUE, and since the sort is stable they keep the
            // map's key order.
            ia.compareTo(ib)
        }
        val pairs = sortedPacks.mapNotNull { key ->
            val facts = factsByPack[key] ?: return@mapNotNull null
            if (facts.isEmpty()) return@mapNotNull null
            // A pack missing from the weight map, such as the flat pool, gets a tiny weight so it
            // stays selectable. A pack weighted 0.0, such as aviation on the ground, is dropped.
            val weight = weights[key] ?: 0.0001
            if (weight <= 0.0) return@mapNotNull null
            decks[key] = facts.map { it.fact }.shuffled(random).toMutableList()
            key to weight
        }
        val totalWeight = pairs.sumOf { it.second }.coerceAtLeast(0.0001)
        var acc = 0.0
        cumWeights = pairs.map { (key, weight) ->
            acc += weight / totalWeight
            key to acc
        }

        // A known duration of 300 seconds or less picks short-run messages, and a null or longer
        // duration picks long-run messages.
        val category: Set<String> = if (durationSecs != null && durationSecs <= 300) {
            setOf("general", "short_run", "french", "german", "japanese")
        } else {
            setOf("general", "long_run", "french", "german", "japanese")
        }
        shuffledAppreciations = appreciations
            .filter { it.category in category }
            .map { it.message }
            .shuffled(random)
            .toMutableList()
    }

    /** Return the next content string. */
    public fun next(): String {
        callCount += 1
        // If there are no appreciations, the fifth call falls through to a fact.
        if (callCount % 5 == 0 && shuffledAppreciations.isNotEmpty()) {
            // The index grows without bound. With three messages, index 3 marks a completed pass,
            // so the list is reshuffled and element 0 is shown.
            if (appreciationIndex > 0 && appreciationIndex % shuffledAppreciations.size == 0) {
                shuffledAppreciations.shuffle(random)
            }
            val msg = shuffledAppreciations[appreciationIndex % shuffledAppreciations.size]
            appreciationIndex += 1
            return msg
        }
        return nextFact()
    }

    private fun nextFact(): String {
        if (cumWeights.isEmpty()) {
            return "Measuring your connection..."
        }
        // With only one pack, no random number is drawn.
        val pick = if (cumWeights.size == 1) {
            cumWeights[0].first
        } else {
            val r = random.nextDouble()
            // Rounding can leave the last total just under 1.0, so an r at or above it falls back
            // to the last pack.
            cumWeights.firstOrNull { r < it.second }?.first ?: cumWeights.last().first
        }
        val deck = decks[pick] ?: return "Measuring your connection..."
        if (deck.isEmpty()) {
            return "Measuring your connection..."
        }
        val cursor = cursors[pick] ?: 0
        // An exhausted deck is reshuffled in place, and reading restarts at 0.
        val reshuffleCursor = if (cursor >= deck.size) {
            deck.shuffle(random)
            0
        } else {
            cursor
        }
        val fact = deck[reshuffleCursor]
        cursors[pick] = reshuffleCursor + 1
        return fact
    }

    public companion object {
        /**
         * This order also sets the order of the cumulative weight ranges.
         */
        public val FACT_PACKS: List<String> = listOf(
            "aviation_facts",
            "internet_facts",
            "physics_of_flight_facts",
            "physics_of_comms_facts",
            "movies_facts",
            "nature_facts",
            "geography_facts",
        )

        private const val FLAT_POOL = "_flat"

        private val GROUND_WEIGHTS: Map<String, Double> = mapOf(
            "aviation_facts" to 0.0,
            "physics_of_flight_facts" to 0.0,
            "physics_of_comms_facts" to 0.20,
            "internet_facts" to 0.20,
            "movies_facts" to 0.20,
            "nature_facts" to 0.20,
            "geography_facts" to 0.20,
        )

        /**
         * These seven weights sum to 1.0, as the ground weights do.
         */
        private val FLIGHT_WEIGHTS: Map<String, Double> = mapOf(
            "aviation_facts" to 0.35,
            "physics_of_flight_facts" to 0.15,
            "physics_of_comms_facts" to 0.12,
            "internet_facts" to 0.10,
            "movies_facts" to 0.09,
            "nature_facts" to 0.09,
            "geography_facts" to 0.10,
        )
    }
}
