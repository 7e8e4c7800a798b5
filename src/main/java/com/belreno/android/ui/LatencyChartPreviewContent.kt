package com.belreno.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belreno.android.model.SpeedTestRange

internal object ComposableSingletonsLatencyChartViewKt {
    /**
     * Mixes a range with both ends set and one whose end is null, so both kinds appear in a single
     * preview.
     */
    @JvmField
    var lambda_1: @Composable () -> Unit = {
        val points = previewPoints()
        val downloadRanges: List<SpeedTestRange> = listOf(SpeedTestRange(12000L, 20000L), SpeedTestRange(48000L, null))
        LatencyChartView(
            points,
            downloadRanges,
            true,
            false,
            "Live Latency",
            Modifier.padding(WmSpacing.section)
        )
    }

    /**
     * Shows lambda_1 on the app background, read through its getter.
     */
    @JvmField
    var lambda_2: @Composable () -> Unit = {
        Surface(color = WmColor.background, content = ComposableSingletonsLatencyChartViewKt.getLambda_1())
    }

    /**
     * Uses one closed range and passes 260.dp as an extra argument, which lambda_1 leaves at its
     * default.
     */
    @JvmField
    var lambda_3: @Composable () -> Unit = {
        val points = previewPoints()
        val downloadRanges: List<SpeedTestRange> = listOf(SpeedTestRange(12000L, 20000L))
        LatencyChartView(
            points,
            downloadRanges,
            false,
            true,
            "Latency Timeline",
            Modifier.padding(WmSpacing.section),
            260.dp
        )
    }

    internal fun getLambda_1(): @Composable () -> Unit {
        return ComposableSingletonsLatencyChartViewKt.lambda_1
    }

    internal fun getLambda_2(): @Composable () -> Unit {
        return ComposableSingletonsLatencyChartViewKt.lambda_2
    }

    internal fun getLambda_3(): @Composable () -> Unit {
        return ComposableSingletonsLatencyChartViewKt.lambda_3
    }
}
