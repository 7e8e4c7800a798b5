/*
 * Draws a fixed-height strip of hexagons from the shared grid in CaptureBus, with a sample-count
 * label in the bottom-left corner. HoneycombView asks the grid to retarget when the duration
 * changes and to lay out its cells again when the canvas size changes. It then draws every cell
 * that has a quality, converting the grid's dp coordinates to pixels. A change to the grid's
 * version, or any new layout, makes the canvas redraw.
 */
package com.belreno.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belreno.android.CaptureBus
import com.belreno.android.model.QualityRating

import kotlin.math.cos
import kotlin.math.sin

/*
 * 56dp-high horizontal honeycomb strip.
 *
 * - Hexes are pointy-top, using a 30° angle offset.
 * - Faded cells are drawn at 25% alpha.
 * - Speed-test cells get a white hex outline.
 */
private const val STRIP_HEIGHT = 56
/**
 * Near-black strip fill, also used at 85% alpha behind the label so the text stays readable over
 * the cells.
 */
private val STRIP_BG    = Color(0.04f, 0.04f, 0.04f)
private val SPEED_TEST_STROKE = Color.White.copy(alpha = 0.7f)

@Composable
fun HoneycombView(durationSeconds: Long, modifier: Modifier = Modifier) {
    val grid      = CaptureBus.honeyGrid
    val version   by CaptureBus.honeyVersion.collectAsState()
    // Counter bumped after each retarget or layout so that redrawKey changes even when the grid's
    // version does not.
    var layouts   by remember { mutableIntStateOf(0) }
    val density   = LocalDensity.current.density

    // Runs on first composition and again whenever durationSeconds changes, so the grid's target
    // always follows the current duration.
    LaunchedEffect(durationSeconds) { grid.retarget(targetCells(durationSeconds)); layouts++ }

    val redrawKey = version + layouts
    // Computed during composition rather than inside the Canvas, so the label updates only when
    // recomposition reads the grid again.
    val label = buildLabel(grid.filledCount, grid.generation)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(STRIP_HEIGHT.dp)
            .clip(RoundedCornerShape(WmRadius.card))
            .background(STRIP_BG),
    ) {
        // The size comes in pixels, but the grid works in dp, so the width is divided by density
        // while the height is the dp constant.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { sz ->
                    grid.targetFillSeconds = targetCells(durationSeconds)
                    // Always lay out in points; convert at draw time.
                    grid.layoutCells((sz.width / density).toDouble(), STRIP_HEIGHT.toDouble())
                    layouts++
                },
        ) {
            // Read so the canvas redraws whenever the grid changes or is laid out again.
            redrawKey
            // The hex is drawn half a dp smaller than the grid's layout radius, then scaled to
            // pixels.
            val r = (grid.hexRadius - 0.5) * density
            grid.cells.forEach { cell ->
                val quality = cell.quality
                // Cells with no quality yet are skipped entirely, and BROKEN uses a
                // honeycomb-specific colour instead of its usual display colour.
                val base = when (quality) {
                    null                -> return@forEach
                    QualityRating.BROKEN -> WmQuality.honeycombBroken
                    else                -> quality.displayColor()
                }
                val color = if (cell.faded) base.copy(alpha = 0.25f) else base
                drawHex(
                    cx          = (cell.x * density).toFloat(),
                    cy          = (cell.y * density).toFloat(),
                    r           = r.toFloat(),
                    color       = color,
                    isSpeedTest = cell.isSpeedTest,
                )
            }
        }
        Text(
            text       = label,
            modifier   = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 6.dp, bottom = 4.dp)
                .background(
                    STRIP_BG.copy(alpha = 0.85f),
                    RoundedCornerShape(50),
                )
                .padding(horizontal = 5.dp, vertical = 1.dp),
            color      = Color.White.copy(alpha = 0.6f),
            fontSize   = 9.sp,
            fontWeight = FontWeight.Normal,
        )
    }
}

/**
 * The generation is shown 1-based and only once it is above zero, so filledCount 120 with
 * generation 1 gives "120 samples · gen 2", and generation 0 gives "120 samples".
 */
private fun buildLabel(filledCount: Int, generation: Int): String {
    val base = "$filledCount samples"
    return if (generation > 0) "$base · gen ${generation + 1}" else base
}

/**
 * Gives one cell per second plus 60, capped at 360: 120 gives 180, 400 gives 360, and a zero or
 * negative duration gives 360.
 */
private fun targetCells(durationSeconds: Long): Int =
    if (durationSeconds <= 0) 360 else minOf((durationSeconds + 60), 360L).toInt()

private fun DrawScope.drawHex(
    cx: Float, cy: Float, r: Float,
    color: Color, isSpeedTest: Boolean,
) {
    val path = Path()
    for (i in 0 until 6) {
        // Vertices start at 30° and step by 60°, so with y pointing down, 90° lands at the bottom
        // and 270° at the top, giving pointy-top hexes.
        val angleRad = (Math.PI / 3.0 * i + Math.PI / 6.0).toFloat()
        val x = cx + r * cos(angleRad.toDouble()).toFloat()
        val y = cy + r * sin(angleRad.toDouble()).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, color)
    // The same path is outlined after filling, so the 1px stroke sits on top of the fill.
    if (isSpeedTest) drawPath(path, SPEED_TEST_STROKE, style = Stroke(width = 1f))
}


/**
 * Preview only; it renders the theme with the preview honeycomb content.
 */
@Preview
@Composable private fun HoneycombPreview() { WiFiMonitorTheme(HoneycombPreviewContent.honeycombOnBackground) }
