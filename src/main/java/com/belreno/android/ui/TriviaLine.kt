/*
 * Shows one trivia line whose text and icon change over time. The LaunchedEffect loads a
 * TriviaContent once for each pair of durationSeconds and isFlight, then loops, writing text,
 * iconIndex and visible. Visible drives the animated alpha on the Row. Each swap hides the line
 * first, waits for the fade, then changes the content, so the text never changes while it can be
 * seen.
 */
package com.belreno.android.ui

import android.util.Log
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belreno.android.data.TriviaAssets
import com.belreno.android.model.TriviaContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Rotating trivia line shown while a measurement runs: each tip holds for
// [ROTATE_MS], then fades out over [FADE_MS] and comes back with the next tip
// and the next icon from [ICONS].

private const val ROTATE_MS = 25_000L
/**
 * Used both as the tween length and as the wait after hiding, so the text is replaced only once
 * alpha has reached 0.
 */
private const val FADE_MS = 300L

/**
 * Must not be empty: ICONS[0] is drawn at start, and the index wraps modulo the size.
 */
private val ICONS = listOf(
    WmIcons.lightbulb, Icons.Filled.Search, WmIcons.bubble,
    WmIcons.sparkles, WmIcons.question, WmIcons.compass,
)

@Composable
fun TriviaLine(durationSeconds: Long, isFlight: Boolean = false, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    var tip by remember { mutableStateOf<TriviaContent?>(null) }
    var text by remember { mutableStateOf("Measuring your connection…") }
    var iconIndex by remember { mutableIntStateOf(0) }
    var visible by remember { mutableStateOf(true) }
    // When visible turns false, alpha goes from 1 to 0 over FADE_MS; when it turns true, alpha
    // goes back to 1.
    val fade by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = FADE_MS.toInt()),
        label = "triviaFade",
    )

    // Load the trivia off the main thread; a failed load leaves the placeholder text.
    LaunchedEffect(durationSeconds, isFlight) {
        val t = withContext(Dispatchers.IO) {
            // A duration of zero or less becomes null instead of 0.0, so for example 0 passes null
            // and 30 passes 30.0.
            runCatching { TriviaAssets.load(ctx, durationSeconds.takeIf { it > 0 }?.toDouble(), isFlight) }
                .onFailure { Log.w("TriviaLine", "trivia asset load failed", it) }
                .getOrNull()
        }
        tip = t
        // With no content the effect ends here, leaving the placeholder text and the first icon
        // with no rotation.
        if (t == null) return@LaunchedEffect
        // The first tip replaces the placeholder at once, with no fade.
        text = t.next()
        // Runs until the effect is cancelled, either when the line leaves composition or when a
        // key changes and the load runs again.
        while (true) {
            delay(ROTATE_MS)                 // new tip every ROTATE
            visible = false
            delay(FADE_MS)
            text = t.next()
            // With six icons, index 5 wraps to 0 on the next tip.
            iconIndex = (iconIndex + 1) % ICONS.size
            visible = true
        }
    }

    Row(
        modifier = modifier.fillMaxWidth().alpha(fade),
        horizontalArrangement = Arrangement.spacedBy(WmSpacing.grid),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(ICONS[iconIndex], contentDescription = null, modifier = Modifier.size(14.dp), tint = WmColor.secondaryLabel)
        Text(
            text = text,
            color = WmColor.secondaryLabel,
            fontSize = 13.sp,
            maxLines = 3,
            lineHeight = 17.sp,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * durationSeconds = 1 passes 1.0 to the loader.
 */
@Preview(showBackground = true, heightDp = 80)
@Composable private fun TriviaLinePreview() = WiFiMonitorTheme { TriviaLine(durationSeconds = 1) }
