/*
 * Lays out a list of metric tiles two per row, either all inside one shared Card or with a
 * separate Card per tile. StatTileGrid picks the mode, TileRows splits the list into rows, and
 * StatTileContent draws each tile. A tile has a header line (an optional rating dot, the label and
 * an optional subtitle) above a large monospaced value with an optional unit. Tiles marked as
 * breathing fade the dot and the value in and out through the shared alpha from breathingAlpha.
 */
package com.belreno.android.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belreno.android.model.QualityRating

/** Two-column tile grid, either inside one shared card or with one card per tile. */
@Composable
fun StatTileGrid(
    tiles: List<Tile>,
    modifier: Modifier = Modifier,
    grouped: Boolean = false,
) {
    // In grouped mode the caller's modifier goes on the outer Card and the card padding goes
    // inside it. Otherwise the modifier goes straight onto the row column.
    if (grouped) {
        Card(modifier = modifier.fillMaxWidth()) {
            TileRows(tiles, Modifier.padding(WmSpacing.card), grouped = true)
        }
    } else {
        TileRows(tiles, modifier.fillMaxWidth(), grouped = false)
    }
}

@Composable
private fun TileRows(tiles: List<Tile>, modifier: Modifier, grouped: Boolean) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(WmSpacing.card),
        horizontalAlignment = Alignment.Start,
    ) {
        // chunked(2) turns five tiles into rows of sizes 2, 2 and 1. An empty list yields no rows,
        // so an empty column is drawn.
        for (row in tiles.chunked(2)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(WmSpacing.card),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile takes weight(1f), so two tiles split the row width evenly after the
                // card spacing. Grouped tiles get no padding of their own because the shared Card
                // already has it.
                row.forEach { tile ->
                    if (grouped) {
                        StatTileContent(tile, Modifier.weight(1f))
                    } else {
                        Card(modifier = Modifier.weight(1f)) {
                            StatTileContent(
                                tile,
                                Modifier.padding(
                                    horizontal = WmSpacing.section,
                                    vertical = WmSpacing.card,
                                ),
                            )
                        }
                    }
                }
                // Keep a lone tile at half width
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun StatTileContent(tile: Tile, modifier: Modifier = Modifier) {
    // Non-breathing tiles use a fixed alpha of 1f, and no animation is created for them.
    val breathe = if (tile.breathing) breathingAlpha() else 1f
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The alpha comes before the background in the chain, so the colored dot fades
            // together with the value.
            if (tile.rating != null) {
                Box(
                    Modifier
                        .size(6.dp)
                        .alpha(breathe)
                        .background(tile.rating.displayColor(), CircleShape)
                )
            }
            Text(
                text = tile.label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The weighted Spacer pushes the subtitle to the right end of the header row. Without
            // a subtitle, the label stays next to the dot.
            tile.subtitle?.let {
                Spacer(Modifier.weight(1f))
                // When subtitleColor is null, the subtitle falls back to WmColor.secondaryLabel.
                Text(
                    text = it,
                    fontSize = 9.sp,
                    color = tile.subtitleColor ?: WmColor.secondaryLabel,
                )
            }
        }
        // Bottom alignment sets the small unit text level with the base of the 22sp value. The
        // unit's extra 3dp bottom padding lifts it slightly.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            Text(
                text = tile.value,
                fontFamily = WmType.mono,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.alpha(breathe),
            )
            // The unit is hidden when the value is the "—" dash or the unit is empty. For example,
            // Tile("Ping", "14", "ms") shows "14 ms".
            if (tile.value != "—" && tile.unit.isNotEmpty()) {
                Text(
                    text = " " + tile.unit,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 3.dp),
                )
            }
        }
    }
}

@Composable
private fun breathingAlpha(): Float {
    // The alpha goes from 1 to 0.4 over 1500 ms and then reverses, so one full fade out and back
    // takes 3000 ms.
    val t = rememberInfiniteTransition(label = "breath")
    val a by t.animateFloat(
        initialValue = 1f,
        targetValue = 0.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1500),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breathAlpha",
    )
    return a
}

/**
 * Six tiles give three full rows in one card. The Bufferbloat tile's rating adds a colored dot
 * before its label.
 */
@Preview
@Composable
private fun StatTileGridGroupedPreview() = WiFiMonitorTheme {
    StatTileGrid(
        tiles = listOf(
            Tile("Download", "143.2", "Mbps"), Tile("Upload", "12.8", "Mbps"),
            Tile("Ping", "14", "ms"), Tile("Jitter", "27", "ms"),
            Tile("Loss", "0.0", "%"), Tile("Bufferbloat", "401", "ms", rating = QualityRating.IMPAIRED),
        ),
        grouped = true,
    )
}

/**
 * Four tiles give two rows, and each tile sits in its own Card.
 */
@Preview
@Composable
private fun StatTileGridResultsPreview() = WiFiMonitorTheme {
    StatTileGrid(
        tiles = listOf(
            Tile("Download", "143.2", "Mbps"), Tile("Upload", "12.8", "Mbps"),
            Tile("Ping", "14", "ms"), Tile("Jitter", "27", "ms"),
        ),
        grouped = false,
    )
}
