/*
 * Supplies Compose preview content for LatencyChartView in reassignable fields, each building its
 * points with previewPoints and a list of SpeedTestRange values. liveChart and resultsChart pass
 * opposite values for the two Boolean arguments and use different titles. liveChartOnBackground
 * places liveChart inside a Surface with the app background colour, fetching it through
 * getLiveChart when it composes, so reassigning liveChart changes that preview as well.
 */
package com.belreno.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belreno.android.model.SpeedTestRange

internal object LatencyChartPreviewContent {
    /**
     * Its second range, starting at 48000L, has a null end, while the first closes at 20000L.
     */
    @JvmField
    var liveChart: @Composable () -> Unit = {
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
     * Shows liveChart on the app background, read through its getter.
     */
    @JvmField
    var liveChartOnBackground: @Composable () -> Unit = {
        Surface(color = WmColor.background, content = LatencyChartPreviewContent.getLiveChart())
    }

    /**
     * Uses one closed range and passes 260.dp as an extra argument, which liveChart leaves at its
     * default.
     */
    @JvmField
    var resultsChart: @Composable () -> Unit = {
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

    internal fun getLiveChart(): @Composable () -> Unit {
        return LatencyChartPreviewContent.liveChart
    }

    internal fun getLiveChartOnBackground(): @Composable () -> Unit {
        return LatencyChartPreviewContent.liveChartOnBackground
    }

    /**
     * resultsChart has no Surface wrapper here, so this getter returns the bare chart.
     */
    internal fun getResultsChart(): @Composable () -> Unit {
        return LatencyChartPreviewContent.resultsChart
    }
}
