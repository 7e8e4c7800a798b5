package com.belreno.android.probes

import com.belreno.android.model.CsvRow
import kotlinx.coroutines.flow.Flow

/**
 * A probe that streams results continuously rather than returning one batch.
 */
interface ContinuousProbe : Probe {
    /**
     * Results arrive one CsvRow at a time through the returned Flow.
     */
    fun rows(ctx: ProbeContext): Flow<CsvRow>
}
