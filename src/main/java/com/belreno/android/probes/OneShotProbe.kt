package com.belreno.android.probes

import com.belreno.android.model.CsvRow

/**
 * A scheduled one-shot probe: its [measure] produces one batch of rows per scheduled invocation.
 */
interface OneShotProbe : Probe {
    /**
     * This suspends and returns one batch per call; it is not a stream.
     */
    suspend fun measure(ctx: ProbeContext): List<CsvRow>
}
