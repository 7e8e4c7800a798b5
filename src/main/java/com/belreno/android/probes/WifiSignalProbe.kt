package com.belreno.android.probes

import com.belreno.android.model.CaptureSchedule
import com.belreno.android.model.CsvRow
import com.belreno.android.model.TimestampFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlin.time.Duration

/**
 * Wi-Fi signal + link state on a fixed cadence. The reading itself is
 * behind [WifiSignalSource]; the wall-clock `timestamp` is computed here.
 * The location grant is read fresh at each tick so a mid-session grant
 * takes effect.
 */
class WifiSignalProbe(
    private val source: WifiSignalSource,
    private val cadence: Duration = CaptureSchedule.Cadence.WIFI_SIGNAL,
) : ContinuousProbe {
    override val type: String = "wifi"

    override fun rows(ctx: ProbeContext): Flow<CsvRow> =
        flow {
            // The first reading is emitted at once, so a row exists before the first cadence
            // delay.
            readRow(ctx)?.let { emit(it) }
            // The loop ends only when the collector cancels; delay is the cancellation point.
            while (true) {
                delay(cadence)
                readRow(ctx)?.let { emit(it) }
            }
        }.flowOn(Dispatchers.IO)

    /**
     * Returns null when the source has no reading; the caller then emits nothing for that tick.
     */
    internal fun readRow(ctx: ProbeContext): CsvRow? {
        val hasLocation = ctx.grants.fineLocationGranted()
        val signal = source.read(hasLocation) ?: return null
        return RowBuilders.wifi(TimestampFormat.format(ctx.clock.nowUtc()), signal)
    }
}
