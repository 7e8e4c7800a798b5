/*
 * Draws the progress strip for a multi-step network test: a track line that fills over time, with
 * one column per stop holding a status dot, a label and a one-line caption. LightningStrip
 * converts the realtime clock into seconds since the progress origin and reads the system animator
 * scale. LightningStripContent then asks LightningProgress for the line position, the fills, the
 * captions and the spoken text at that same instant. A custom Layout measures the stop columns
 * first, stretches a backdrop Canvas to the tallest column, and centres each column on an evenly
 * spaced slot so the dot centres sit on the line. The preview helper replays a scripted event list
 * through LightningProgress.apply to build sample states.
 */
package com.belreno.android.ui

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belreno.android.model.LightningProgress
import com.belreno.android.model.formatSpeedMbps
import kotlin.math.ceil
import kotlin.math.min

/**
 * Upper bound on the user font scale that captions honour; at scale 2.0, a 12 sp caption renders
 * as large as 15.6 sp would at scale 1, not 24.
 */
private const val MAX_FONT_SCALE = 1.3f

/**
 * Progress strip: a row of stops over a transfer line. Elapsed time is taken from
 * [realtimeMs] relative to the progress origin; the line and the active stop's ring
 * animate between updates, while the column slots stay fixed.
 */
@Composable
fun LightningStrip(
    progress: LightningProgress,
    realtimeMs: Long,
    wide: Boolean,
    modifier: Modifier = Modifier,
) {
    // Used as the remember key below, so the setting is read again only when a different context
    // is supplied.
    val context = LocalContext.current
    // Read once per context; follows the system "Remove animations" setting.
    val reduceMotion = remember(context) {
        // An unset value defaults to 1, and only an exact 0 counts as reduced motion, so a 0.5×
        // animator scale still animates.
        Settings.Global.getFloat(context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
    // Milliseconds become seconds as a Double; for example, realtimeMs 45_300 with origin 12_000
    // gives 33.3 s, the time axis every LightningProgress query here uses.
    LightningStripContent(progress, (realtimeMs - progress.originRealtimeMs) / 1000.0, wide,
        reduceMotion, modifier)
}

@Composable
private fun LightningStripContent(
    progress: LightningProgress,
    nowS: Double,
    wide: Boolean,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    // The dot diameter also fixes the line's vertical centre (midY below), so the bar runs through
    // the middle of every dot.
    val dotSize = if (wide) 38.dp else 30.dp
    val stops = progress.stops
    // Index of the final stop and also the number of gaps between stop centres; six stops give 5,
    // so slots are fifths of the row.
    val last = stops.size - 1
    val gapTarget = progress.gapTarget

    // The line value is divided by the number of intervals, treating it as a position measured in
    // stops; 2.5 over 5 intervals gives 0.5, and values past either end are clamped.
    val lineProgress = (progress.line(nowS) / last).toFloat().coerceIn(0f, 1f)
    // Keyed by stop count so that when a stop is added, the animation state is recreated at the
    // new fraction instead of gliding from a value measured against the old spacing.
    val animatedLine by key(stops.size) {
        animateFloatAsState(
            targetValue = lineProgress,
            animationSpec = tween(durationMillis = 1_000, easing = LinearEasing),
            label = "line",
        )
    }

    // Built for the same nowS as the drawing, and clearAndSetSemantics drops the children's
    // semantics so the whole row is announced as this single string.
    val rowDescription = accessibilityText(progress, nowS)

    Layout(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = if (wide) 60.dp else 30.dp)
            .clearAndSetSemantics { contentDescription = rowDescription },
        content = {
            Canvas(Modifier) {
                // Every column starts with its dot at the top, so half the dot size is the dot
                // centre within the row.
                val midY = dotSize.toPx() / 2
                val barHeight = 4.dp.toPx()
                val barRadius = barHeight / 2
                // The full-width track is drawn first so the blue fill covers it from the left.
                drawRoundRect(
                    StripColor.line,
                    topLeft = Offset(0f, midY - barRadius),
                    size = Size(size.width, barHeight),
                    cornerRadius = CornerRadius(barRadius),
                )
                // The fill width follows the animated fraction, so it moves smoothly between the
                // once-per-update targets; a fraction of 0 gives a zero-width rect.
                drawRoundRect(
                    StripColor.blue,
                    topLeft = Offset(0f, midY - barRadius),
                    size = Size(size.width * animatedLine, barHeight),
                    cornerRadius = CornerRadius(barRadius),
                )
                // The gap pill marks the head of the fill while progress reports a gap target; it
                // is skipped entirely with reduced motion.
                if (gapTarget != null && !reduceMotion) {
                    val gapWidth = 22.dp.toPx()
                    val gapHeight = 14.dp.toPx()
                    // Centres the pill on the fill's leading edge by shifting it left by half its
                    // width.
                    val gapX = size.width * animatedLine - gapWidth / 2
                    // The translucent halo extends 4 dp past the pill on each side and is drawn
                    // before the solid pill so the pill sits on top.
                    drawRoundRect(
                        StripColor.blue.copy(alpha = 0.3f),
                        topLeft = Offset(gapX - 4.dp.toPx(), midY - gapHeight / 2 - 4.dp.toPx()),
                        size = Size(gapWidth + 8.dp.toPx(), gapHeight + 8.dp.toPx()),
                        cornerRadius = CornerRadius(gapHeight / 2 + 4.dp.toPx()),
                    )
                    drawRoundRect(
                        StripColor.blue,
                        topLeft = Offset(gapX, midY - gapHeight / 2),
                        size = Size(gapWidth, gapHeight),
                        cornerRadius = CornerRadius(gapHeight / 2),
                    )
                }
            }
            stops.forEachIndexed { index, stop ->
                key(stop.id) {
                    // key(stop.id) ties each column's composition state, such as the ring
                    // animation, to its stop rather than its position. isGapNext compares the loop
                    // index with gapTarget, so gapTarget is read as an index into stops.
                    StopColumn(
                        stop = stop,
                        fill = progress.fill(stop, nowS).toFloat(),
                        sub = sub(progress, stop, index == gapTarget, nowS, wide),
                        dot = dotSize,
                        wide = wide,
                        reduceMotion = reduceMotion,
                    )
                }
            }
        },
    ) { measurables, constraints ->
        val row = constraints.maxWidth
        // Spacing between stop centres in px; a 300 px row with last = 5 puts centres at 0, 60, …,
        // 300, so the end columns hang half outside the row into the horizontal padding.
        // measurables[0] is the Canvas only because it is emitted first in content, and drop(1)
        // relies on that order.
        val slot = row.toFloat() / last
        // Measure the stop columns first to unify the row height, then stretch the
        // backdrop Canvas over the full row.
        val columns = measurables.drop(1).map { slotMeasurable ->
            slotMeasurable.measure(constraints.copy(minWidth = 0, maxWidth = slot.toInt().coerceAtLeast(1)))
        }
        // The row is as tall as the tallest column; with no columns the height is 0.
        val rowH = columns.maxOfOrNull { it.height } ?: 0
        // Exact constraints make the Canvas exactly row by rowH, which its drawing reads back as
        // size.width.
        val line = measurables[0].measure(
            constraints.copy(minWidth = row, maxWidth = row, minHeight = rowH, maxHeight = rowH),
        )
        layout(row, rowH) {
            // Placed before the columns so the dots draw over the line.
            line.place(0, 0)
            // Each column is centred on its slot; a 56 px column at i = 2 with slot 60 goes to x =
            // 120 − 28 = 92.
            columns.forEachIndexed { i, column ->
                column.place((i * slot - column.width / 2).toInt(), 0)
            }
        }
    }
}

/**
 * Stacks dot, label and caption for one stop. The Layout caps the column width at the slot width,
 * so labels and captions are ellipsized to a single line.
 */
@Composable
private fun StopColumn(
    stop: LightningProgress.Stop,
    fill: Float,
    sub: Sub?,
    dot: Dp,
    wide: Boolean,
    reduceMotion: Boolean,
) {
    val fontScale = LocalDensity.current.fontScale
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        StopNode(stop, fill, dot, reduceMotion)
        // Only active or finished stops get the bright label; skipped, pending and waiting stops
        // are muted.
        val activeOrDone = stop.status == LightningProgress.Status.ACTIVE ||
            stop.status == LightningProgress.Status.DONE
        Text(
            text = label(stop.id, wide),
            color = if (activeOrDone) StripColor.text else StripColor.muted,
            fontSize = cappedSp(fontScale, if (wide) 13f else 12f),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.padding(top = 5.dp),
        )
        // A single space keeps a caption line's height when there is no caption, so all columns
        // stay the same height and stay aligned.
        Text(
            text = sub?.text ?: " ",
            color = sub?.color ?: StripColor.muted,
            fontSize = cappedSp(fontScale, if (wide) 12f else 11f), // narrow reads smaller
            fontWeight = if (sub?.bold == true) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.padding(top = 1.dp),
        )
    }
}

/**
 * Caps caption text at [MAX_FONT_SCALE]: the size is divided by the density font scale,
 * so after scaling the text grows by at most the cap.
 */
private fun cappedSp(fontScale: Float, size: Float): TextUnit =
    (size * min(fontScale, MAX_FONT_SCALE) / fontScale).sp

/**
 * Draws one stop's dot by status: a solid circle with a check when done, a tinted circle with a
 * cross when skipped, an outlined circle with the stop icon when pending or waiting, and a filling
 * ring around the icon when active.
 */
@Composable
private fun StopNode(stop: LightningProgress.Stop, fill: Float, dot: Dp, reduceMotion: Boolean) {
    // The stop's own icon appears only in the pending, waiting and active branches.
    val icon = StripIcons.of(stop.id)
    when (stop.status) {
        LightningProgress.Status.DONE -> Box(
            Modifier.size(dot).background(StripColor.blue, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(StripIcons.check, contentDescription = null,
                modifier = Modifier.size(dot * 0.6f), tint = Color.White)
        }
        LightningProgress.Status.SKIPPED -> Box(
            Modifier.size(dot).background(StripColor.orange.copy(alpha = 0.22f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(StripIcons.cross, contentDescription = null,
                modifier = Modifier.size(dot * 0.58f), tint = StripColor.orange)
        }
        LightningProgress.Status.PENDING, LightningProgress.Status.WAITING -> {
            Box(
                Modifier.size(dot).background(Color.Black, CircleShape)
                    .border(3.dp, StripColor.line, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null,
                    modifier = Modifier.size(dot * 0.5f), tint = StripColor.pendingIcon)
            }
        }
        // The animation state exists only while this branch is composed. A stop that becomes
        // active starts its ring at the current fill rather than sweeping up from zero.
        LightningProgress.Status.ACTIVE -> {
            // The ring fill animates between updates.
            val ringFill by animateFloatAsState(
                targetValue = fill.coerceIn(0f, 1f),
                animationSpec = tween(durationMillis = 1_000, easing = LinearEasing),
                label = "ring",
            )
            // No pulse when animations are off.
            val pulse = if (reduceMotion) null else
                rememberInfiniteTransition(label = "pulse").animateFloat(
                    initialValue = 0f, targetValue = 1f,
                    animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
                    label = "pulse",
                )
            // One ring drawn into a fixed box, so the icon stays still while it fills.
            Box(Modifier.size(dot), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(dot)) {
                    // Without the pulse, the phase rests at 0.5, so the halo is still drawn at
                    // alpha 0.16 and 5 dp beyond the dot. With the pulse, it swings between alpha
                    // 0.22 at 3 dp and alpha 0.1 at 7 dp.
                    val phase = pulse?.value ?: 0.5f
                    // The halo radius exceeds the Canvas bounds; drawing is not clipped here, so
                    // it spills past the box.
                    drawCircle(
                        StripColor.blue.copy(alpha = 0.1f + (1f - phase) * 0.12f),
                        radius = size.minDimension / 2 + (3 + 4 * phase).dp.toPx(),
                    )
                    val width = 3.dp.toPx()
                    // The radius is inset by a full stroke width; the stroke is centred on the
                    // radius, so its outer edge stays half a width inside the box.
                    val radius = size.minDimension / 2 - width
                    drawCircle(Color.Black, radius = radius)
                    drawCircle(StripColor.line, radius = radius, style = Stroke(width))
                    // The arc starts at 12 o'clock (−90°) and sweeps clockwise in proportion to
                    // fill; 0.25 sweeps 90°.
                    drawArc(
                        StripColor.blue, startAngle = -90f, sweepAngle = 360f * ringFill,
                        useCenter = false, topLeft = Offset(center.x - radius, center.y - radius),
                        size = Size(radius * 2, radius * 2), style = Stroke(width, cap = StrokeCap.Round),
                    )
                }
                Icon(icon, contentDescription = null,
                    modifier = Modifier.size(dot * 0.5f), tint = StripColor.blue)
            }
        }
    }
}

/**
 * Narrow layouts use the shorter forms; DONE reads the same in both widths.
 */
private fun label(id: LightningProgress.Id, wide: Boolean): String = when (id) {
    LightningProgress.Id.STARTUP -> if (wide) "Startup" else "Start"
    LightningProgress.Id.VIDEO -> if (wide) "Video test" else "Video"
    LightningProgress.Id.SPEED1 -> if (wide) "Speed test 1" else "Speed 1"
    LightningProgress.Id.SPEED2 -> if (wide) "Speed test 2" else "Speed 2"
    LightningProgress.Id.AKAMAI -> if (wide) "Akamai test" else "Akamai"
    LightningProgress.Id.DONE -> "Done"
}

/** Verb for an active stop; [activeSub] adds the arrow prefix for clocked stops only. */
private fun activeVerb(stop: LightningProgress.Stop, wide: Boolean): String = when (stop.id) {
    LightningProgress.Id.STARTUP -> if (wide) "Checking connection" else "Checking"
    LightningProgress.Id.VIDEO -> if (wide) "Playing test video" else "Playing"
    // The three test stops share a verb chosen by phase; any phase other than UPLOAD reads as a
    // download.
    LightningProgress.Id.SPEED1,
    LightningProgress.Id.SPEED2,
    LightningProgress.Id.AKAMAI -> if (stop.phase == LightningProgress.Phase.UPLOAD)
        (if (wide) "Uploading" else "Up")
    else
        (if (wide) "Downloading" else "Down")
    LightningProgress.Id.DONE -> if (wide) "Wrapping up" else "Wrap-up"
}

private fun activeSub(stop: LightningProgress.Stop, wide: Boolean): String =
    if (!stop.id.isClocked) {
        activeVerb(stop, wide)
    } else {
        val arrow = if (stop.phase == LightningProgress.Phase.UPLOAD) "↑" else "↓"
        "$arrow ${activeVerb(stop, wide)}"
    }

/** A missing reason reads as stalled. */
private fun reasonText(reason: LightningProgress.Reason?): String = when (reason) {
    LightningProgress.Reason.STALLED, null -> "Stalled"
    LightningProgress.Reason.DISABLED -> "Off"
    LightningProgress.Reason.LATE -> "Late"
    LightningProgress.Reason.BACKGROUNDED -> "Skipped"
    LightningProgress.Reason.INTERRUPTED -> "Interrupted"
}

/** Result caption for a finished stop. */
private fun result(stop: LightningProgress.Stop, wide: Boolean): String = when (stop.id) {
    // Each branch yields null when the result or the needed field is missing; orEmpty below turns
    // that into an empty, still green, caption.
    LightningProgress.Id.STARTUP -> stop.result?.rttMs?.let { "${formatMs(it)} ms" }
    LightningProgress.Id.VIDEO -> stop.result?.rung
    LightningProgress.Id.SPEED1, LightningProgress.Id.SPEED2, LightningProgress.Id.AKAMAI -> {
        val down = stop.result?.downMbps?.let(::formatSpeedMbps)
        val up = stop.result?.upMbps?.let(::formatSpeedMbps)
        // Narrow shows only the download figure with a trailing arrow. Wide adds the unit, plus
        // the upload figure when it is present.
        when {
            // No download figure means no caption, even when an upload figure exists.
            down == null -> null
            !wide -> "${down}↓"
            up == null -> "↓ $down Mbps"
            else -> "↓ $down · ↑ $up Mbps"
        }
    }
    LightningProgress.Id.DONE -> if (wide) "Saved" else "✓"
}.orEmpty()

/**
 * Text, colour and weight of one caption line under a stop.
 */
private data class Sub(val text: String, val color: Color, val bold: Boolean = false)

/**
 * Caption under a stop, by status. The gap countdown shows only on the stop the gap
 * leads to.
 */
private fun sub(
    progress: LightningProgress,
    stop: LightningProgress.Stop,
    isGapNext: Boolean,
    now: Double,
    wide: Boolean,
): Sub? = when (stop.status) {
    LightningProgress.Status.DONE -> Sub(result(stop, wide), StripColor.green)
    LightningProgress.Status.SKIPPED -> Sub(reasonText(stop.reason), StripColor.orange)
    LightningProgress.Status.ACTIVE -> Sub(activeSub(stop, wide), StripColor.blue)
    LightningProgress.Status.WAITING -> Sub(if (wide) "Waiting for app" else "Waiting", StripColor.muted)
    // Only the stop the gap leads to gets a countdown; every other pending stop returns null,
    // which StopColumn renders as a blank line.
    LightningProgress.Status.PENDING -> {
        // A gap starting at 21.6 s and lasting 5 s, read at now = 24.2, leaves 2.4 s, which is
        // shown as "in 3 s". Once the gap end has passed, the floor keeps it at "in 1 s".
        val remaining = progress.gap?.takeIf { isGapNext }?.let { gap ->
            // Rounded up, floored at 1.
            ceil(gap.start + gap.seconds - now).toInt().coerceAtLeast(1)
        }
        remaining?.let { Sub("in $it s", StripColor.muted) }
    }
}

private fun accessibilityText(progress: LightningProgress, now: Double): String {
    // Always present, so the announcement never comes out empty even when no stop qualifies below.
    val step = "Step ${progress.step(now)} of ${LightningProgress.UNITS}"
    // Falls back from the current stop to the last stop reporting isTerminal; with neither, only
    // the step text is spoken.
    val current = progress.current ?: progress.stops.lastOrNull { it.isTerminal } ?: return step
    val action = if (current.status == LightningProgress.Status.ACTIVE)
        // Uses the wide verb, lowercased, giving for example "…, Speed test 1, uploading";
        // non-active stops add no verb, and listOfNotNull drops the null.
        activeVerb(current, wide = true).lowercase()
    else null
    return listOfNotNull(step, label(current.id, wide = true), action).joinToString(", ")
}

/** Builds a progress by feeding scripted events up to [untilS] through apply(). */
fun previewLightningProgress(
    untilS: Double,
    videoStalls: Boolean = false,
    originRealtimeMs: Long = 0L,
): LightningProgress {
    // Pairs of time in seconds and event. filter keeps list order, so events sharing a time are
    // applied in the order written; at 0.6 s the startup finishes before the video starts.
    var events = listOf<Pair<Double, LightningProgress.Event>>(
        0.0 to LightningProgress.Event.Start(LightningProgress.Id.STARTUP),
        0.6 to LightningProgress.Event.Finish(LightningProgress.Id.STARTUP,
            LightningProgress.Result(rttMs = 38.0)),
        0.6 to LightningProgress.Event.Start(LightningProgress.Id.VIDEO),
    )
    // A stalled video fails instead of finishing; the quiet gap follows either way.
    events += if (videoStalls) 9.6 to LightningProgress.Event.Fail(
        LightningProgress.Id.VIDEO, LightningProgress.Reason.STALLED)
    else 21.6 to LightningProgress.Event.Finish(LightningProgress.Id.VIDEO,
        LightningProgress.Result(rung = "1080p"))
    // Time the video ends, by failing or finishing; every later event is offset from it.
    val gapAt = if (videoStalls) 9.6 else 21.6
    events += listOf(
        gapAt to LightningProgress.Event.QuietGap(5.0),
        gapAt + 5 to LightningProgress.Event.Start(LightningProgress.Id.SPEED1, clockS = 4.0),
        gapAt + 9.8 to LightningProgress.Event.PhaseChange(LightningProgress.Id.SPEED1, LightningProgress.Phase.UPLOAD),
        gapAt + 14.7 to LightningProgress.Event.Finish(LightningProgress.Id.SPEED1,
            LightningProgress.Result(downMbps = 182.0, upMbps = 24.0)),
        gapAt + 14.7 to LightningProgress.Event.QuietGap(5.0),
        gapAt + 19.7 to LightningProgress.Event.Start(LightningProgress.Id.SPEED2, clockS = 4.0),
        gapAt + 24.5 to LightningProgress.Event.PhaseChange(LightningProgress.Id.SPEED2, LightningProgress.Phase.UPLOAD),
        gapAt + 29.4 to LightningProgress.Event.Finish(LightningProgress.Id.SPEED2,
            LightningProgress.Result(downMbps = 176.0, upMbps = 27.0)),
    )
    // The stalled script adds a Reveal, a quiet gap and one more test stop, ending at 9.6 + 38.6 =
    // 48.2 s; the normal script ends when the second speed test finishes, at 21.6 + 29.4 = 51.0 s.
    val endAt = if (videoStalls) {
        events += listOf(
            gapAt + 29.4 to LightningProgress.Event.Reveal(LightningProgress.Id.AKAMAI),
            gapAt + 29.4 to LightningProgress.Event.QuietGap(5.0),
            gapAt + 29.4 + 5 to LightningProgress.Event.Start(LightningProgress.Id.AKAMAI, clockS = 4.0),
            gapAt + 29.4 + 9.2 to LightningProgress.Event.Finish(LightningProgress.Id.AKAMAI,
                LightningProgress.Result(downMbps = 61.0)),
        )
        gapAt + 29.4 + 9.2
    } else gapAt + 29.4
    // The DONE stop starts at endAt and finishes 10 s later.
    events += listOf(
        endAt to LightningProgress.Event.Start(LightningProgress.Id.DONE, null, endAt + 10),
        endAt + 10 to LightningProgress.Event.Finish(LightningProgress.Id.DONE),
    )
    // Events after untilS are cut off, and the rest are folded into a fresh progress in order. At
    // 33 s without a stall, the first speed test started at 26.6 s and switched to upload at 31.4
    // s, so it shows as active and uploading.
    return events.filter { it.first <= untilS }
        .fold(LightningProgress(originRealtimeMs = originRealtimeMs)) { r, (t, e) -> r.apply(t, e) }
}

/**
 * Renders the narrow and wide strips for the same script and time, with reduceMotion on, so no
 * infinite pulse runs in the preview.
 */
@Composable
private fun StripPreview(untilS: Double, now: Double, videoStalls: Boolean = false) {
    WiFiMonitorTheme {
        Column(Modifier.background(Color.Black).padding(vertical = 12.dp)) {
            LightningStripContent(previewLightningProgress(untilS, videoStalls), now, wide = false,
                reduceMotion = true)
            Box(Modifier.padding(top = 16.dp), contentAlignment = Alignment.TopStart) {
                LightningStripContent(previewLightningProgress(untilS, videoStalls), now, wide = true,
                    reduceMotion = true)
            }
        }
    }
}

@Preview(widthDp = 382)
@Composable private fun StripMidSpeedTestPreview() = StripPreview(33.0, 33.0)

/**
 * At 38.3 s the quiet gap that began at 36.3 s has 3 s left, so the next stop's caption reads "in
 * 3 s"; the gap pill stays hidden because previews pass reduceMotion.
 */
@Preview(widthDp = 382)
@Composable private fun StripGapPreview() = StripPreview(38.3, 38.3)

/**
 * With the stalled video, the extra stop is revealed at 39.0 s, and its gap runs to 44.0 s, so
 * 41.0 s falls inside the countdown.
 */
@Preview(widthDp = 382)
@Composable private fun StripVideoStalledAkamaiPreview() = StripPreview(41.0, 41.0, videoStalls = true)

/**
 * 70 s is past the DONE finish at 61 s, so every stop shows as finished.
 */
@Preview(widthDp = 382)
@Composable private fun StripDonePreview() = StripPreview(70.0, 70.0)
