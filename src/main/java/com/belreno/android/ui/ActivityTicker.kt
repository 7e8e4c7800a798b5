package com.belreno.android.ui

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import com.belreno.android.CaptureBus

/**
 * The latest probe result line from [CaptureBus.latestTick], cross-faded as each new one arrives.
 * Until the first result it shows a placeholder.
 */
@Composable
fun ActivityTicker(modifier: Modifier = Modifier) {
    val tick by CaptureBus.latestTick.collectAsState()
    val display = TickerDisplay(tick ?: "Waiting for the first probe…", mono = tick != null)
    Crossfade(targetState = display, modifier = modifier, label = "ticker") { TickerLine(it) }
}

/**
 * Mono entries get the secondary label colour and the mono font; others keep the default family
 * (null). One line with ellipsis keeps long ticker text from wrapping.
 */
@Composable
private fun TickerLine(d: TickerDisplay) {
    Text(
        text = d.text,
        color = if (d.mono) WmColor.secondaryLabel else WmColor.onBackground,
        fontSize = 13.sp,
        fontFamily = if (d.mono) WmType.mono else null,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * The ticker sits on the background-coloured Surface, padded by the section spacing.
 */
@Preview
@Composable
private fun ActivityTickerPreview() {
    Surface(color = WmColor.background) {
        ActivityTicker(Modifier.padding(WmSpacing.section))
    }
}
