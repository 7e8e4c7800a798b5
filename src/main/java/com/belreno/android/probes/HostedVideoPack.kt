package com.belreno.android.probes

import com.belreno.android.model.HostedVideoKeys
import kotlin.math.floor
import kotlinx.serialization.json.*

/**
 * The video selection rule delivered in `/whoami` under `hv`: a set of items with per-context weights, a forced rung,
 * per-phase windows, and byte caps. The wire contract is parsed strictly with correct JSON types: text fields are plain
 * text with no control characters or angle brackets; knobs must be whole `Int` values inside their inclusive ranges.
 */
data class HostedVideoPack(
    /** Rotation label like "p1". */
    val pack: String,
    /** The forced-phase rung. Always one of [RUNGS]. */
    val fRung: String,
    /** Optional tag of up to 32 letters, digits, `_` or `-`. Empty means no tag. */
    val exp: String,
    val items: List<HostedVideoItem>,
    /** Forced-phase window, seconds. */
    val fS: Int = F_S.default,
    /** ABR-phase window, seconds. */
    val aS: Int = A_S.default,
    /** Byte caps per phase, in MB. */
    val capFMb: Int = CAP_MB.default,
    val capAMb: Int = CAP_MB.default,
) {
    init {
        require(items.isNotEmpty()) { "a pack has at least one item" }
    }

    fun item(id: String): HostedVideoItem? = items.firstOrNull { it.id == id }

    /** The eligible subset for a context — positive weight there. */
    fun eligible(ctx: HostedVideoContext): List<HostedVideoItem> = items.filter { it.weight(ctx) > 0 }

    /** The phase's window in seconds. */
    fun windowS(phase: HostedVideoPhase): Int = if (phase == HostedVideoPhase.FORCED) fS else aS

    /** The phase's byte cap in bytes (MB are 1,000,000). */
    fun byteCap(phase: HostedVideoPhase): Long = (if (phase == HostedVideoPhase.FORCED) capFMb else capAMb) * HostedVideoKeys.MB

    /** Re-serialize in the wire shape so the cached pack parses back through [fromJson] to the same value. */
    fun toStored(): String = buildJsonObject {
        put("pack", pack)
        put("f_rung", fRung)
        put("exp", exp)
        put("f_s", fS)
        put("a_s", aS)
        put("cap_f_mb", capFMb)
        put("cap_a_mb", capAMb)
        put("items", buildJsonArray {
            items.forEach { item ->
                add(buildJsonObject {
                    put("id", item.id)
                    put("credit", item.credit)
                    put("license", item.license)
                    put("w", buildJsonObject {
                        put("flight", item.wFlight)
                        put("ground", item.wGround)
                    })
                })
            }
        })
    }.toString()

    // An inclusive min..max for a whole-number field, and the value used when it is absent or
    // invalid.
    data class Knob(val min: Int, val max: Int, val default: Int)

    companion object {
        /** The allowed rungs, lowest to highest. */
        val RUNGS = listOf("240p", "360p", "480p", "720p", "1080p")
        val F_S = Knob(10, 44, 20)
        val A_S = Knob(10, 30, 15)
        val CAP_MB = Knob(1, 45, 45)
        val DEFAULT_ITEM = HostedVideoItem(
            id = "v2",
            credit = "An Ocean in Motion — NASA Goddard SVS",
            license = "Public domain",
        )
        val DEFAULT = HostedVideoPack(pack = "p1", fRung = "1080p", exp = "", items = listOf(DEFAULT_ITEM))

        const val MAX_BODY_BYTES = 8 * 1024
        const val CREDIT_MAX_CODE_POINTS = 120
        const val LICENSE_MAX_CODE_POINTS = 24
        const val W_MAX = 5
        private val PACK_RE = Regex("^p[0-9]{1,4}$")
        private val EXP_RE = Regex("^[A-Za-z0-9_-]{0,32}$")
        // Matches ids such as "v2" or "v12/c3".
        private val ID_RE = Regex("^v[0-9]{1,3}(/c[0-9]{1,3})?$")

        /** `null` when `hv` is absent or invalid, or the body is larger than [MAX_BODY_BYTES]. */
        fun fromWhoami(body: String): HostedVideoPack? {
            // Each UTF-16 char encodes to at least one UTF-8 byte, so the cheap length check
            // rejects oversized bodies before encoding. The byte count is the real 8,192 limit.
            if (body.length > MAX_BODY_BYTES || body.toByteArray(Charsets.UTF_8).size > MAX_BODY_BYTES) return null
            val obj = parseJson(body) as? JsonObject ?: return null
            return obj["hv"]?.let { fromJson(it) }
        }

        fun fromStored(s: String?): HostedVideoPack? = s?.let(::parseJson)?.let(::fromJson)

        fun fromJson(hv: JsonElement): HostedVideoPack? {
            if (hv !is JsonObject) return null
            val pack = hv.string("pack")?.takeIf { PACK_RE.matches(it) } ?: return null
            val fRung = hv.string("f_rung")?.takeIf { it in RUNGS } ?: return null
            // An absent tag means empty, but a present tag that is not a matching string rejects
            // the whole pack.
            val exp = if (hv.containsKey("exp")) hv.string("exp")?.takeIf { EXP_RE.matches(it) } ?: return null else ""
            val rawItems = hv["items"] as? JsonArray ?: return null
            // Invalid items are dropped; for a repeated id the first one wins.
            val items = rawItems
                .mapNotNull { parseItem(it) }
                .distinctBy { it.id }
            // Checked here so that an all-invalid item list yields null instead of throwing in
            // init.
            if (items.isEmpty()) return null
            return HostedVideoPack(
                pack = pack,
                fRung = fRung,
                exp = exp,
                items = items,
                fS = hv.knob("f_s", F_S),
                aS = hv.knob("a_s", A_S),
                capFMb = hv.knob("cap_f_mb", CAP_MB),
                capAMb = hv.knob("cap_a_mb", CAP_MB),
            )
        }

        fun isPlainText(s: String, maxCodePoints: Int): Boolean {
            val length = s.codePointCount(0, s.length)
            // Counts code points, so a surrogate pair counts once; empty text fails.
            if (length !in 1..maxCodePoints) return false
            if (s.any { it.code < 0x20 || it.code == 0x7F || it == '<' || it == '>' }) return false
            // Text made only of spaces is rejected.
            return s.any { it != ' ' }
        }

        // Unlike text fields, an absent or invalid knob falls back to its default instead of
        // rejecting the pack.
        private fun JsonObject.knob(key: String, knob: Knob): Int =
            whole(this[key], knob.min, knob.max) ?: knob.default

        private fun parseItem(e: JsonElement): HostedVideoItem? {
            if (e !is JsonObject) return null
            val id = e.string("id")?.takeIf { ID_RE.matches(it) } ?: return null
            val credit = e.string("credit")?.takeIf { isPlainText(it, CREDIT_MAX_CODE_POINTS) } ?: return null
            val license = e.string("license")?.takeIf { isPlainText(it, LICENSE_MAX_CODE_POINTS) } ?: return null
            // A missing w object leaves both weights at 1. A w that is not an object drops the
            // item.
            val w = e["w"] ?: JsonObject(emptyMap())
            if (w !is JsonObject) return null
            return HostedVideoItem(
                id = id,
                credit = credit,
                license = license,
                wFlight = w.weight("flight") ?: return null,
                wGround = w.weight("ground") ?: return null,
            )
        }

        // An absent weight is 1. A present one that is not whole or lies outside 0..W_MAX drops
        // the item through parseItem.
        private fun JsonObject.weight(key: String): Int? =
            if (containsKey(key)) whole(this[key], 0, W_MAX) else 1

        /** A JSON number that is whole and inside `min..max`, or null. */
        private fun whole(e: JsonElement?, min: Int, max: Int): Int? {
            val p = e as? JsonPrimitive ?: return null
            // JsonNull is a JsonPrimitive, and quoted numbers are refused, so "20" does not pass.
            if (p is JsonNull || p.isString || p.booleanOrNull != null) return null
            val n = p.doubleOrNull ?: return null
            // 20.0 passes as 20, while 20.5, NaN and 50 for the 10..44 range fail. Inside the
            // range, toInt is exact.
            if (!n.isFinite() || n != floor(n) || n !in min.toDouble()..max.toDouble()) return null
            return n.toInt()
        }

        private fun JsonObject.string(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        private fun parseJson(s: String): JsonElement? = try {
            Json.parseToJsonElement(s)
        } catch (_: Exception) {
            null
        } catch (_: StackOverflowError) {
            null
        }
    }
}
