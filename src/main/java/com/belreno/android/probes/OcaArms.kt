package com.belreno.android.probes

import com.belreno.android.model.DiagnosticAction
import com.belreno.android.model.ScheduledTask
import java.math.BigDecimal
import java.math.MathContext
import java.util.Locale
import kotlin.random.Random

/**
 * Pure decision policy of the 1x/4x OCA connection-count experiment: target and sample-tag
 * mapping per connection count, the arm-start draw and its strict alternation, the arm-start
 * note, and kill-switch parsing.
 */
object OcaArms {

    // ---- Connection-count arms ----

    /** The two connection-count arms, in canonical order: index 0 = 1x, index 1 = 4x. */
    val ARMS: List<Int> = listOf(1, 4)

    /** The target name per connection count. */
    val TARGET_BY_CONNS: Map<Int, String> = mapOf(1 to OCA_TARGET, 4 to OCA_X4_TARGET)

    /** The sample tag per connection count. */
    val SAMPLE_TAG_BY_CONNS: Map<Int, String> = mapOf(1 to "oca", 4 to "oca4")

    /** The target name for a given connection count. */
    fun target(conns: Int): String = TARGET_BY_CONNS[conns] ?: OCA_TARGET

    /** The single-arm sample tag for a given connection count. */
    fun sampleTag(conns: Int): String = SAMPLE_TAG_BY_CONNS[conns] ?: "oca"

    /**
     * Draw the starting connection count: a uniform pick over [ARMS], injectable via [Random]
     * for deterministic tests. Later slots alternate (see [armForSlot]).
     */
    fun drawOcaArmStart(random: Random = Random.Default): Int =
        ARMS[random.nextInt(ARMS.size)]

    /**
     * Strict 1x/4x alternation across slots: slot `k` gets [start] when `k` is even, the other
     * arm when `k` is odd.
     *
     * Validates [start] ∈ [ARMS] and [k] ≥ 0.
     */
    fun armForSlot(start: Int, k: Int): Int {
        // A start outside ARMS is rejected here; otherwise it would pair with ARMS[0] and break
        // the 1x/4x alternation.
        require(start in ARMS) { "oca arm start must be one of $ARMS, got $start" }
        require(k >= 0) { "oca slot index must be >= 0, got $k" }
        // The opposite arm of start. With start = 4, slots 0..3 get 4, 1, 4, 1.
        val other = if (start == ARMS[0]) ARMS[1] else ARMS[0]
        return if ((k % 2) == 0) start else other
    }

    /**
     * The arm-start value to note for this schedule: [start], or `null` when the schedule has
     * no `NETFLIX_OCA` task.
     */
    fun armStartNote(start: Int, schedule: List<ScheduledTask>): Int? {
        // An empty schedule also has no NETFLIX_OCA task, so it yields null.
        if (schedule.none { it.action == DiagnosticAction.NETFLIX_OCA }) return null
        return start
    }

    // ---- Arm-experiment kill switch ----

    /**
     * The kill-switch key. A value of `off` (trimmed, case-insensitive) disables the x4 arm;
     * any other value, or none, leaves it on.
     */
    const val X4_KILL_SWITCH_KEY = "WM_OCA_X4"

    /**
     * A null value gives false, leaving x4 on. Locale.ROOT keeps lowercasing independent of the
     * device locale, so " OFF " matches.
     */
    fun x4Disabled(value: String?): Boolean =
        value?.trim()?.lowercase(Locale.ROOT) == "off"

    // ---- Target names ----

    /** Target name of the 1-connection arm. */
    const val OCA_TARGET = "netflix_oca"

    /** Target name of the 4-connection arm. */
    const val OCA_X4_TARGET = "netflix_oca_x4"

    /** Combined byte budget of a multi-connection download, in bytes. */
    const val OCA_X4_BYTE_BUDGET = 200_000_000L

    /** Minimum elapsed seconds before the byte budget may stop a multi-connection download. */
    const val OCA_X4_BUDGET_MIN_S = 8.0

    /** x4 settle time on geostationary paths, in seconds. */
    const val OCA_X4_SETTLE_GEO_S = 3.0

    /** x4 settle time on terrestrial paths, in seconds. */
    const val OCA_X4_SETTLE_TERRESTRIAL_S = 1.0

    fun x4SettleSeconds(isGeo: Boolean): Double =
        if (isGeo) OCA_X4_SETTLE_GEO_S else OCA_X4_SETTLE_TERRESTRIAL_S

    /** Integral values below 1e15 render without a decimal part; others round to 6 significant digits. */
    fun formatG(x: Double): String {
        // NaN fails the floor comparison, and infinity must be excluded explicitly. The 1e15 bound
        // keeps toLong exact. For example, 3.0 renders as "3".
        if (x == kotlin.math.floor(x) && !x.isInfinite() && kotlin.math.abs(x) < 1e15) {
            return x.toLong().toString()
        }
        // BigDecimal(x) takes the exact binary value before rounding, so 1234567.5 renders as
        // "1234570" and 0.1 as "0.1".
        return BigDecimal(x).round(MathContext(6)).stripTrailingZeros().toPlainString()
    }
}
