package com.belreno.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

import com.belreno.android.model.LightningProgress

/** Terminal-pair icons as plain `ImageVector`s: a stroked glyph on a 24pt
 *  canvas (2pt line, round caps/joins) plus an optional filled shape. */
internal object StripIcons {
    // startup: wifi arcs + centre dot.
    val startup = stroke(
        "startup",
        strokes = arrayOf(
            "M2.5 9a14 14 0 0 1 19 0M5.5 12.5a9.5 9.5 0 0 1 13 0M8.8 16a5 5 0 0 1 6.4 0",
        ),
        fill = "M12 17.9a1.3 1.3 0 1 0 0 2.6a1.3 1.3 0 1 0 0 -2.6z",
    )

    // video: rounded-rect outline + filled play chevron.
    val video = stroke(
        "video",
        strokes = arrayOf(
            "M6 5h12a3 3 0 0 1 3 3v8a3 3 0 0 1 -3 3h-12a3 3 0 0 1 -3 -3v-8a3 3 0 0 1 3 -3z",
        ),
        fill = "M10 9.3v5.4l4.6-2.7z",
    )

    // speed: gauge arc + needle.
    val speed = stroke("speed", strokes = arrayOf("M4 17a8 8 0 1 1 16 0", "M12 17l4.2-5"))

    // akamai: cloud outline.
    val akamai = stroke(
        "akamai",
        strokes = arrayOf("M7 18h10a4 4 0 0 0 .3-8A6 6 0 0 0 5.6 11.4 3.3 3.3 0 0 0 7 18z"),
    )

    // done: flag.
    val done = stroke("done", strokes = arrayOf("M6 21V4h11l-2 4 2 4H6"))

    // check: single tick.
    val check = stroke("check", strokes = arrayOf("M6.5 12.5l3.8 3.8 7.4-8.3"))

    // cross: ×.
    val cross = stroke("cross", strokes = arrayOf("M8 8l8 8M16 8l-8 8"))

    /**
     * SPEED1 and SPEED2 share one glyph; the when is exhaustive, so a new Id will not compile
     * until mapped.
     */
    fun of(id: LightningProgress.Id): ImageVector = when (id) {
        LightningProgress.Id.STARTUP -> startup
        LightningProgress.Id.VIDEO -> video
        LightningProgress.Id.SPEED1, LightningProgress.Id.SPEED2 -> speed
        LightningProgress.Id.AKAMAI -> akamai
        LightningProgress.Id.DONE -> done
    }

    /** A 24pt stroked glyph (2pt black line, round caps/joins), optionally with a filled shape. */
    private fun stroke(name: String, strokes: Array<String>, fill: String? = null): ImageVector {
        // Default size equals the viewport, so one path unit is one dp at default size.
        val b = ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        // Each stroke string becomes its own path, drawn in array order, so later strokes paint
        // over earlier ones.
        strokes.forEach { data ->
            b.addPath(
                pathData = addPathNodes(data),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        // The fill is added after the strokes, so it draws on top of them.
        fill?.let {
            b.addPath(pathData = addPathNodes(it), fill = SolidColor(Color.Black))
        }
        return b.build()
    }
}
