package com.belreno.android.probes

import com.belreno.android.model.CaptureMode
import kotlin.random.Random

/**
 * Which speedtest data-plane arm each measure cycle runs. [mode] is the `cf_arm_mode` session note
 * (`ab` | `tcp` | `quic`), [seq] the `cf_arm_seq` (e.g. `ABA`), [src] the `cf_arm_src`
 * (`fresh` | `cached` | `default`). A `quic` mode runs every cycle on the QUIC arm; `ab` alternates
 * the arm per cycle by a pure function of the cycle position. Pure + deterministic.
 */
data class SpeedArmPlan(
    val mode: String,
    val seq: String? = null,
    val src: String? = null,
) {
    /** The arm for [position]: every cycle of a `quic` run is the QUIC arm; `ab` alternates starting from the sequence's first arm; anything else is TCP. */
    fun armFor(position: Int): SpeedArm = when (mode) {
        MODE_QUIC -> SpeedArm.QUIC
        MODE_AB -> {
            // An "A"-first (or missing) sequence runs TCP on even positions and QUIC on odd ones; otherwise inverted.
            val startsWithA = seq?.startsWith("A") ?: true
            // ABA gives TCP, QUIC, TCP for positions 0, 1, 2; BAB gives QUIC, TCP, QUIC.
            if ((position % 2 == 0) == startsWithA) SpeedArm.TCP else SpeedArm.QUIC
        }
        else -> SpeedArm.TCP
    }

    /**
     * The plan a run in [captureMode] actually uses: a `lightning` run degrades an A/B plan to
     * `mode=tcp` without a `cf_arm_seq`; a `standard` run uses the `ABA` sequence; extended and
     * continuous runs keep their sequence. tcp/quic plans are unaffected.
     */
    fun forMode(captureMode: CaptureMode): SpeedArmPlan {
        if (mode != MODE_AB) return this
        return when (captureMode) {
            // Dropping seq removes cf_arm_seq from sessionNotes; src is kept.
            CaptureMode.LIGHTNING -> copy(mode = MODE_TCP, seq = null)
            // This overrides a drawn BAB, so a standard run always starts on TCP.
            CaptureMode.STANDARD -> copy(seq = "ABA")
            CaptureMode.EXTENDED, CaptureMode.CONTINUOUS -> this
        }
    }

    /** The `cf_arm_*` session-note tokens (leading-space encoded, concatenable; absent keys are omitted). */
    fun sessionNotes(): String =
        " cf_arm_mode=$mode" +
            (seq?.let { " cf_arm_seq=$it" } ?: "") +
            (src?.let { " cf_arm_src=$it" } ?: "")

    companion object {
        const val MODE_AB = "ab"
        const val MODE_TCP = "tcp"
        const val MODE_QUIC = "quic"

        const val SRC_FRESH = "fresh"
        const val SRC_CACHED = "cached"
        const val SRC_DEFAULT = "default"

        /** A cached selector is honored only within 24 h of its fetch. */
        const val CACHE_TTL_MS: Long = 24 * 60 * 60 * 1000L

        /** The all-TCP plan, with no sequence and no source. */
        val TCP_ONLY = SpeedArmPlan(mode = MODE_TCP)

        /**
         * A fresh per-session draw when [abEnabled] (`cf_arm_mode=ab`, `cf_arm_seq` = `ABA` or
         * `BAB`), the all-TCP plan otherwise; either way tagged with [src].
         */
        fun draw(abEnabled: Boolean, random: Random = Random.Default, src: String? = null): SpeedArmPlan {
            // The disabled plan still carries src, so its notes record why it is TCP only.
            if (!abEnabled) return TCP_ONLY.copy(src = src)
            return SpeedArmPlan(
                mode = MODE_AB,
                seq = if (random.nextBoolean()) "ABA" else "BAB",
                src = src,
            )
        }

        /**
         * Resolves the switch to `(enabled, src)`: a fresh selector wins; otherwise a cached selector
         * is honored within [CACHE_TTL_MS] of its fetch; with neither, the default OFF holds
         * (`src=default`).
         */
        fun resolveSwitch(fresh: Boolean?, cached: Boolean?, cachedAtMs: Long?, nowMs: Long): Pair<Boolean, String> = when {
            // A fresh false also overrides a cached true.
            fresh != null -> fresh to SRC_FRESH
            // The bound is inclusive: cached at 0, it is honored through 86,400,000 and dropped at
            // 86,400,001. A negative age, meaning a fetch time after nowMs, is rejected.
            cached != null && cachedAtMs != null && nowMs - cachedAtMs in 0..CACHE_TTL_MS -> cached to SRC_CACHED
            else -> false to SRC_DEFAULT
        }
    }
}
