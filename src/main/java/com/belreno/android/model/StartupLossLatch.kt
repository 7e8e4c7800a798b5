package com.belreno.android.model

/**
 * Flags an initial loss burst as startup grace.
 *
 * A loss is grace only when its series (probe type and target) has produced no reply yet
 * ([everSucceeded]) and the last reply from any series ([lastSuccessElapsedMs]) is recent (within
 * [blockedWithinMs]). [reset] clears it for a new session.
 *
 * @property blockedWithinMs how recent a reply must be to call a loss a startup loss.
 */
class StartupLossLatch(
    private val blockedWithinMs: Long = 10_000L,
) {
    private var lastSuccessElapsedMs: Long? = null
    private val everSucceeded = HashSet<String>()

    /** Stamp [sample], raising [ChartSample.suppressedLoss] on a fresh startup-burst loss. */
    fun ingest(sample: ProbeSample): ChartSample {
        val key = "${sample.probeType}:${sample.target}"
        val blocked: Boolean
        if (sample.loss) {
            val lastSuccess = lastSuccessElapsedMs
            // Needs an earlier reply from some series: before any reply, lastSuccess is null and
            // nothing is blocked. With a reply at 2,000 ms, a loss at 11,999 ms is blocked; at
            // 12,000 ms it isn't.
            blocked = key !in everSucceeded &&
                lastSuccess != null &&
                sample.elapsedMs - lastSuccess < blockedWithinMs
        } else {
            // A reply from any series refreshes this shared stamp.
            lastSuccessElapsedMs = sample.elapsedMs
            everSucceeded.add(key)
            blocked = false
        }
        return ChartSample(sample.elapsedMs, sample.probeType, sample.target, sample.loss, sample.rttMs, blocked)
    }

    /** Clear the state so a new session starts fresh. */
    fun reset() {
        lastSuccessElapsedMs = null
        everSucceeded.clear()
    }
}
