/*
 * Draws a round-trip-time scatter chart of ChartSample points in Compose. Points are colored by
 * probe type, lost probes are marked with crosses along the bottom edge, and Speed Test ranges are
 * shaded bands behind the data. LiveLatencyChart reads the live CaptureBus chart state and
 * ResultsLatencyChart reads its history; both hand samples and ranges to LatencyChartView.
 * LatencyChartView takes the y ceiling and optional percentiles from the non-lost RTTs, then lays
 * out the title, legend and axis labels before LatencyCanvas draws the plot.
 */
package com.belreno.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belreno.android.CaptureBus
import com.belreno.android.model.ChartSample
import com.belreno.android.model.LatencyChart
import com.belreno.android.model.SpeedTestRange
import kotlin.math.roundToInt

/** RTT line chart with per-probe color coding, packet loss marks, and Speed Test band. */

private val PROBE_LEGEND = listOf(
    "ping" to "ICMP",
    "udp" to "UDP",
    "tcp" to "TCP",
    "http" to "HTTP",
    "dns" to "DNS",
    "quic" to "QUIC",
    "directional" to "Dir",
)

@Composable
fun LiveLatencyChart(modifier: Modifier = Modifier) {
    // collectAsState makes this composable recompose whenever CaptureBus.chart emits a new chart.
    val chart by CaptureBus.chart.collectAsState()
    LatencyChartView(
        points = chart.samples,
        ranges = chart.ranges,
        showSpeedTest = true,
        showPercentiles = false,
        title = "Live Latency",
        modifier = modifier,
    )
}

@Composable
fun ResultsLatencyChart(resultsSignature: String, modifier: Modifier = Modifier) {
    // Keyed on resultsSignature, so chartHistory is read again only when the signature changes,
    // not on every recomposition.
    val data = remember(resultsSignature) { CaptureBus.chartHistory() }
    // The count includes lost samples, so three losses alone are enough to show the chart.
    if (data.samples.size < 3) return
    LatencyChartView(
        points = data.samples,
        ranges = data.ranges,
        showSpeedTest = false,
        showPercentiles = true,
        title = "Latency Timeline",
        modifier = modifier,
        height = 260.dp,
    )
}

@Composable
fun LatencyChartView(
    points: List<ChartSample>,
    ranges: List<SpeedTestRange>,
    showSpeedTest: Boolean,
    showPercentiles: Boolean,
    title: String,
    modifier: Modifier = Modifier,
    height: Dp = 200.dp,
) {
    // Only samples that are not lost and carry an RTT feed the ceiling and percentiles; lost or
    // RTT-less samples would skew both.
    val rtts = points.filterNot { it.loss }.mapNotNull { it.rttMs }
    val yCeiling = LatencyChart.yCeiling(rtts)
    // The label below shows the Triple's first value as P50 and its second as P95.
    val pct = if (showPercentiles) LatencyChart.percentiles(rtts) else null

    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(WmRadius.banner))
            .background(WmColor.surface)
            .padding(WmSpacing.grid),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            if (pct != null) {
                Spacer(Modifier.weight(1f))
                Text(
                    "P50: ${pct.first.roundToInt()}ms | P95: ${pct.second.roundToInt()}ms",
                    color = WmColor.secondaryLabel,
                    fontSize = 10.sp,
                )
            }
        }

        // The legend's Speed Test entry depends on whether ranges is non-empty, not on
        // showSpeedTest.
        ChartLegend(points, showSpeedTest = ranges.isNotEmpty())

        // Below three points a placeholder replaces the plot; this also keeps LatencyCanvas from
        // calling minOf and maxOf on an empty list, which would throw.
        if (points.size < 3) {
            Box(Modifier.fillMaxWidth().height(height), contentAlignment = Alignment.Center) {
                Text("Collecting data…", color = WmColor.secondaryLabel, fontSize = 12.sp)
            }
            return@Column
        }

        Row(Modifier.fillMaxWidth().height(height)) {
            Column(Modifier.width(30.dp).fillMaxSize(), horizontalAlignment = Alignment.End) {
                // The top label is the rounded ceiling and the bottom is zero, matching yOf, which
                // maps the ceiling to the top edge and 0 ms to the bottom.
                Text(yCeiling.roundToInt().toString(), color = WmColor.secondaryLabel, fontSize = 8.sp)
                Spacer(Modifier.weight(1f))
                Text("0 ms", color = WmColor.secondaryLabel, fontSize = 8.sp)
            }
            Spacer(Modifier.width(4.dp))
            LatencyCanvas(
                points = points,
                ranges = ranges,
                showSpeedTest = showSpeedTest,
                percentiles = pct,
                yCeiling = yCeiling,
                modifier = Modifier.weight(1f).fillMaxSize(),
            )
        }
    }
}

@Composable
private fun LatencyCanvas(
    points: List<ChartSample>,
    ranges: List<SpeedTestRange>,
    showSpeedTest: Boolean,
    percentiles: Triple<Double, Double, Double>?,
    yCeiling: Double,
    modifier: Modifier = Modifier,
) {
    // Only these samples get dots; because each has a non-null rttMs, the !! below cannot throw.
    val latency = points.filterNot { it.loss }.filter { it.rttMs != null }
    // With showSpeedTest true, losses flagged suppressedLoss get no cross; with it false, every
    // loss is drawn.
    val losses = points.filter {
        it.loss && !(showSpeedTest && it.suppressedLoss)
    }
    // The time axis spans all points, including losses, so a cross at the first or last time falls
    // on an edge.
    val tMin = points.minOf { it.elapsedMs }
    val tMax = points.maxOf { it.elapsedMs }
    // At least 1 ms, so that points all sharing one timestamp do not divide by zero; they all land
    // at x = 0.
    val span = (tMax - tMin).coerceAtLeast(1L)

    Canvas(modifier = modifier) {
        // Linear map from time to x. With the preview data, tMin = 1500 and tMax = 60000, so span
        // = 58500 and t = 30000 lands at 28500 / 58500 ≈ 0.49 of the width.
        fun xOf(t: Long): Float = ((t - tMin).toFloat() / span.toFloat()) * size.width
        // The ratio is clamped to [0, 1], so values above the ceiling pin to the top edge, and the
        // result is flipped because canvas y grows downward. With yCeiling 200, 50 ms gives 0.25,
        // so y = 0.75 × height.
        fun yOf(ms: Double): Float {
            val clamped = (ms / yCeiling).coerceIn(0.0, 1.0)
            return size.height - (clamped.toFloat() * size.height)
        }

        // Speed Test bands
        for (range in LatencyChart.visibleRanges(ranges, tMin, tMax)) {
            val sx = xOf(range.startMs)
            // A range with no end is still open and is shaded up to the latest point.
            val ex = xOf(range.endMs ?: tMax)
            // Bands are drawn first so that percentile lines, crosses and dots paint over them.
            drawRect(
                color = WmProbe.speedTestBand.copy(alpha = 0.12f),
                topLeft = Offset(sx, 0f),
                size = Size((ex - sx).coerceAtLeast(0f), size.height),
            )
        }

        if (percentiles != null) {
            // 10 px dashes separated by 10 px gaps; the P50 and P95 lines differ only by color.
            val dash = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
            val p50y = yOf(percentiles.first)
            val p95y = yOf(percentiles.second)
            drawLine(
                color = WmProbe.ping.copy(alpha = 0.5f),
                start = Offset(0f, p50y),
                end = Offset(size.width, p50y),
                strokeWidth = 1.dp.toPx(),
                pathEffect = dash,
            )
            drawLine(
                color = WmProbe.speedTestBand.copy(alpha = 0.5f),
                start = Offset(0f, p95y),
                end = Offset(size.width, p95y),
                strokeWidth = 1.dp.toPx(),
                pathEffect = dash,
            )
        }

        val m = 3.dp.toPx()
        val crossStroke = 1.5.dp.toPx()
        for (p in losses) {
            val cx = xOf(p.elapsedMs)
            // The cross center sits m above the bottom, so the cross, which reaches m on each
            // side, ends exactly at the bottom edge.
            val y = size.height - m
            drawLine(WmProbe.loss, Offset(cx - m, y - m), Offset(cx + m, y + m), crossStroke)
            drawLine(WmProbe.loss, Offset(cx - m, y + m), Offset(cx + m, y - m), crossStroke)
        }

        val dotR = 2.5.dp.toPx()
        // Dots are drawn last so they stay visible over bands and loss crosses.
        for (p in latency) {
            val color = probeColor(p.probeType).copy(alpha = 0.75f)
            drawCircle(color, dotR, Offset(xOf(p.elapsedMs), yOf(p.rttMs!!)))
        }
    }
}

@Composable
private fun ChartLegend(points: List<ChartSample>, showSpeedTest: Boolean) {
    // The set only filters the fixed PROBE_LEGEND order below; a type missing from that list never
    // gets a legend entry.
    val types = points.map { it.probeType }.toSet()
    // This counts suppressed losses too, so the Loss entry can show when the canvas draws no
    // cross.
    val hasLoss = points.any { it.loss }
    Row(
        horizontalArrangement = Arrangement.spacedBy(WmSpacing.chip),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for ((type, label) in PROBE_LEGEND) {
            if (type in types) {
                LegendDot(label, probeColor(type))
            }
        }
        if (hasLoss) LegendCross("Loss")
        if (showSpeedTest) LegendBar("Speed Test")
    }
}

@Composable
private fun LegendDot(label: String, color: Color) {
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(7.dp)
                .background(color, CircleShape),
        )
        Text(label, color = WmColor.secondaryLabel, fontSize = 9.sp)
    }
}

@Composable
private fun LegendCross(label: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(7.dp)) {
            drawLine(WmProbe.loss, Offset(0f, 0f), Offset(size.width, size.height), 1.5.dp.toPx())
            drawLine(WmProbe.loss, Offset(0f, size.height), Offset(size.width, 0f), 1.5.dp.toPx())
        }
        Text(label, color = WmColor.secondaryLabel, fontSize = 9.sp)
    }
}

@Composable
private fun LegendBar(label: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .width(12.dp)
                .height(7.dp)
                .background(
                    WmProbe.speedTestBand.copy(alpha = 0.5f),
                    RoundedCornerShape(1.dp),
                ),
        )
        Text(label, color = WmColor.secondaryLabel, fontSize = 9.sp)
    }
}

/**
 * Types with no branch here, including "directional", fall back to the secondary label color in
 * both the dots and the legend.
 */
private fun probeColor(type: String): Color = when (type) {
    "dns" -> WmProbe.dns
    "tcp" -> WmProbe.tcp
    "udp" -> WmProbe.udp
    "http" -> WmProbe.http
    "ping" -> WmProbe.ping
    "quic" -> WmProbe.quic
    else -> WmColor.secondaryLabel
}

/**
 * Builds 40 samples 1500 ms apart, cycling ping, quic and tcp, plus three losses; the result is
 * sorted because the losses are appended out of time order.
 */
internal fun previewPoints(): List<ChartSample> {
    val out = ArrayList<ChartSample>()
    var t = 0L
    for (i in 0 until 40) {
        t += 1500L
        val type = when (i % 3) {
            0 -> "ping"
            1 -> "quic"
            else -> "tcp"
        }
        // A base of 40 ms plus up to 48 ms from i % 7, with a 120 ms spike every eleventh sample.
        // For example, i = 11 gives 40 + 32 + 120 = 192 ms, and i = 33 gives 40 + 40 + 120 = 200
        // ms.
        val rtt = 40.0 + (i % 7) * 8.0 + if (i % 11 == 0) 120.0 else 0.0
        out += ChartSample(
            elapsedMs = t,
            probeType = type,
            target = "t$type",
            loss = false,
            rttMs = rtt,
            suppressedLoss = false,
        )
    }
    // This loss has suppressedLoss set, so it gets no cross in the live preview, where
    // showSpeedTest is true.
    out += ChartSample(6_000L, "http", "www.example.com", true, null, true)
    out += ChartSample(30_000L, "ping", "8.8.8.8", true, null, false)
    out += ChartSample(45_000L, "quic", "9.9.9.9", true, null, false)
    return out.sortedBy { it.elapsedMs }
}

@Preview
@Composable
private fun LatencyChartLivePreview() = WiFiMonitorTheme {
    LatencyChartView(
        points = previewPoints(),
        ranges = listOf(SpeedTestRange(12_000L, 22_000L)),
        showSpeedTest = true,
        showPercentiles = false,
        title = "Live Latency",
    )
}

@Preview
@Composable
private fun LatencyChartResultsPreview() = WiFiMonitorTheme {
    LatencyChartView(
        points = previewPoints(),
        ranges = emptyList(),
        showSpeedTest = false,
        showPercentiles = true,
        title = "Latency Timeline",
        height = 260.dp,
    )
}

@Preview
@Composable
private fun LatencyChartCollectingPreview() = WiFiMonitorTheme {
    // A single sample is under the three-point minimum, so this preview shows only the title,
    // legend and placeholder.
    LatencyChartView(
        points = listOf(
            ChartSample(0L, "ping", "1.1.1.1", false, 20.0, false),
        ),
        ranges = emptyList(),
        showSpeedTest = true,
        showPercentiles = false,
        title = "Live Latency",
    )
}
