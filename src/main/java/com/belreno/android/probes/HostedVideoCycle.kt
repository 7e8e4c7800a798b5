/*
 * Keeps per-context draw counters for hosted videos and stores them as JSON under a cycle key.
 * draw takes the stored state from decode or fromState and keeps it only when its ctx matches the
 * context token. It then picks an eligible id by remaining weight and returns a new state with
 * that id's counter raised. Counters can go negative: refund lowers them, and a cycle reset
 * carries an excluded item's unused draws as a negative count, which adds to its weight. drawRun
 * chains two draws so that the second starts from the first's state.
 */
package com.belreno.android.probes

import java.math.BigInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Weighted without-replacement cycle state for hosted videos, encoded as the `cycle` value.
 * Draws take their integers from [HostedVideoRandom].
 */
data class HostedVideoCycle(
    /** Context token this draw pool used; a different token resets the drawn sets. */
    val ctx: String,
    val seen: Map<String, Long>
) {
    fun toState(): JsonObject =
        buildJsonObject {
            put("cycle", buildJsonObject {
                put("ctx", ctx)
                put("seen", buildJsonObject {
                    // Zero counters are left out, so fromState reads them back as absent, which
                    // draw treats as zero.
                    seen.forEach { (id, counter) -> if (counter != 0L) put(id, counter) }
                })
            })
        }

    fun encode(): String = toState().toString()

    /** Hands one draw of [item] back; the counter never drops below -W_MAX. */
    fun refund(item: String): HostedVideoCycle =
        copy(
            seen = run {
                // The floor matches the lower clamp that draw applies, so a counter of -5 stays -5
                // after another refund.
                val value = maxOf(-W_MAX.toLong(), (seen[item] ?: 0L) - 1)
                if (value == 0L) seen - item else seen + (item to value)
            }
        )

    companion object {
        private const val W_MAX = 5

        // Returns null unless the element holds a cycle object with a string ctx; a missing or
        // non-object seen gives an empty map.
        fun fromState(state: JsonElement?): HostedVideoCycle? {
            val value = (state as? JsonObject)?.get("cycle") as? JsonObject ?: return null
            val ctx = (value["ctx"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
            val rawSeen = value["seen"] as? JsonObject ?: JsonObject(emptyMap())
            // Entries that are null, strings, booleans or non-integers such as 1.5 are dropped,
            // and larger integers are clamped to the Long range.
            val parsed = rawSeen.mapNotNull { (id, entry) ->
                val number = (entry as? JsonPrimitive)?.takeUnless { it is JsonNull || it.isString || it.booleanOrNull != null }
                    ?: return@mapNotNull null
                val bare = number.content.toBigIntegerOrNull() ?: return@mapNotNull null
                id to bare.coerceIn(BigInteger.valueOf(Long.MIN_VALUE), BigInteger.valueOf(Long.MAX_VALUE)).toLong()
            }
            return HostedVideoCycle(ctx, parsed.toMap())
        }

        fun decode(raw: String?): HostedVideoCycle? {
            if (raw == null) return null
            // Malformed JSON yields null, the same as a missing value.
            val json = runCatching { Json.parseToJsonElement(raw) }.getOrNull() ?: return null
            return fromState(json)
        }

        /**
         * Draws one eligible id, weighted by what each item has left in the current cycle,
         * and skips [exclude] while anything else can still be drawn.
         */
        fun draw(
            stored: HostedVideoCycle?,
            pack: HostedVideoPack,
            ctx: HostedVideoContext,
            rnd: HostedVideoRandom,
            exclude: String? = null
        ): Pair<String, HostedVideoCycle> {
            val weights = LinkedHashMap<String, Int>()
            pack.eligible(ctx).forEach { weights[it.id] = it.weight(ctx) }
            // State from another context token is ignored, so counting starts from zero.
            val fresh = stored?.takeIf { it.ctx == ctx.token }
            val matching = (fresh?.seen ?: emptyMap()).filterKeys { it in weights }
            // Ids that are no longer eligible are dropped here, so they also vanish from the
            // returned state.
            val clamped = matching.mapValues { (_, counter) -> counter.coerceIn(-W_MAX.toLong(), W_MAX.toLong()).toInt() }
            val held = clamped.toMutableMap()

            // Remaining weight is weight minus held: weight 3 with held -1 leaves 4, and with held
            // 3 the item is spent.
            fun remaining(): Map<String, Int> =
                weights.filterKeys { it != exclude && held.getOrDefault(it, 0) < weights.getValue(it) }
                    .mapValues { (id, weight) -> weight - held.getOrDefault(id, 0) }

            var pool = remaining()
            // Every non-excluded item is spent, so a new cycle starts, and the excluded item keeps
            // its unused draws as a negative count: weight 2 with held 0 becomes -2, leaving 4.
            if (pool.isEmpty()) {
                val excludeLeft = if (exclude != null && weights.containsKey(exclude)) weights.getValue(exclude) - held.getOrDefault(exclude, 0) else 0
                held.clear()
                if (excludeLeft > 0) held[exclude!!] = -excludeLeft
                pool = remaining()
            }
            if (pool.isEmpty()) {
                // Nothing else is drawable: fall back to the excluded item, or the first eligible one.
                val only = if (exclude != null && weights.containsKey(exclude)) exclude else weights.keys.first()
                return only to cycleOf(ctx, held)
            }
            // The pick is matched by subtracting weights in eligible order: with pool a=2, b=1,
            // picks 0 and 1 give a and 2 gives b.
            var pick = rnd.pick(pool.values.sum())
            for ((id, weight) in pool) {
                if (pick < weight) {
                    held[id] = (held[id] ?: 0) + 1
                    return id to cycleOf(ctx, held)
                }
                pick -= weight
            }
            // Reached only when the pick is not below the pool total.
            throw NoSuchElementException("Collection contains no element matching the predicate.")
        }

        /** Two consecutive picks, the second excluding the first; [HostedVideoRandom.firstIsForced] sets their order. */
        fun drawRun(
            stored: HostedVideoCycle?,
            pack: HostedVideoPack,
            ctx: HostedVideoContext,
            rnd: HostedVideoRandom
        ): Triple<String, String, HostedVideoCycle?> {
            // A single eligible item is returned twice, and the stored state is left unchanged.
            val solo = pack.eligible(ctx).singleOrNull()
            if (solo != null) return Triple(solo.id, solo.id, stored)
            val (first, afterFirst) = draw(stored, pack, ctx, rnd)
            // The second draw starts from the first draw's state and excludes its result.
            val (second, settled) = draw(afterFirst, pack, ctx, rnd, first)
            // Both branches return the same state, since only the order of the ids differs.
            return if (rnd.firstIsForced()) Triple(first, second, settled) else Triple(second, first, settled)
        }

        // Zero counters are dropped, so ids with no net draws do not appear in the state.
        private fun cycleOf(ctx: HostedVideoContext, held: Map<String, Int>): HostedVideoCycle =
            HostedVideoCycle(ctx.token, held.mapValues { (_, counter) -> counter.toLong() }.filterValues { it != 0L })
    }
}
