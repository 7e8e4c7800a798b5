package com.belreno.android.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.SystemClock
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.belreno.android.CapturePhase
import com.belreno.android.CaptureUiState
import com.belreno.android.detection.FilteredNetwork
import com.belreno.android.detection.LiveSnapshot
import com.belreno.android.model.Countdown
import com.belreno.android.model.QualityRating
import com.belreno.android.model.ResultsUrl
import com.belreno.android.model.WindowSize
import kotlinx.coroutines.delay

/**
 * Local alias so the warnings banner reads in the theme's warning color.
 */
private val WarnOrange = WmColor.warning

/**
 * During capture — the timer and quality capsule, status lines, the activity ticker, the stat
 * grid, honeycomb, note chips and trivia, then a full-width Stop that asks for confirmation.
 * While the agenda drives the capture and [CaptureUiState.lightningProgress] is set, the timer
 * gives way to the lightning strip. On a large screen the live panels reflow into two columns:
 * latency chart + stat grid on the left, honeycomb, note chips and trivia on the right.
 */
@Composable
fun RunningScreen(
    state: CaptureUiState,
    onStop: () -> Unit,
    onNote: (String) -> Unit = {},
    showCopyLink: Boolean = false,
) {
    val context = LocalContext.current
    // The screen stays awake only while this composable is in composition; onDispose clears the
    // flag when capture ends. If the context is not an Activity, the window is null and both calls
    // do nothing.
    DisposableEffect(Unit) {
        val window = (context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    // Wall clock drives the timer and tile freshness; the monotonic clock drives the
    // lightning strip. Both tick once a second.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // elapsedRealtime is monotonic, so wall-clock changes do not move the lightning strip. The
    // preview states derive their strip start from this same clock.
    var realtimeMs by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // The loop is cancelled when RunningScreen leaves composition. Between ticks both clocks can
    // lag the real time by up to one second.
    LaunchedEffect(Unit) {
        while (true) {
            nowMs = System.currentTimeMillis()
            realtimeMs = SystemClock.elapsedRealtime()
            delay(1000L)
        }
    }
    // Plain remember, unlike noticeOpen below, so an open Stop dialog closes on a configuration
    // change.
    var stopDialog by remember { mutableStateOf(false) }
    // The keep-open notice stays dismissed across configuration changes.
    var noticeOpen by rememberSaveable { mutableStateOf(true) }

    // Read once per composition so every panel below renders the same snapshot.
    val snapshot = state.snapshot
    // Integer division truncates: 12_999 ms becomes 12 s, so the timer advances only on whole
    // seconds.
    val nowSeconds = nowMs / 1000
    // Large screens split the live panels into two columns; phones keep the single column.
    val wide = WindowSize.isLargeScreen(LocalConfiguration.current.screenWidthDp)

    // Outer column: the scrolling live panels take the leftover height through weight, and the
    // Stop button is pinned below.
    Column(
        Modifier
            .fillMaxSize()
            .padding(WmSpacing.section),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The live panels scroll as a unit when large text pushes them past the
        // viewport; the Stop button below stays pinned.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(WmSpacing.tight),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The lightning panel shows only while the agenda drives the capture;
            // otherwise the timed panel (timer + quality capsule) shows.
            val lightning = (
                if (state.lightningProgress != null && state.agendaDriven) state.lightningProgress
                else null
                )
            // Lightning needs both a non-null progress and agendaDriven. Progress without the
            // agenda falls back to the timed panel.
            if (lightning == null) {
                // Timed: the timer + the quality capsule sit above the activity ticker.
                TimerReadout(state, nowSeconds)
                QualityCapsule(snapshot)
            } else if (wide) {
                // Lightning on a large screen: "Capturing" label + quality capsule on one row;
                // the lightning strip then gets the full panel width.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(WmSpacing.card),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CapturingLabel()
                    QualityCapsule(snapshot)
                }
                // On a large screen the strip is drawn below the Capturing and capsule row.
                LightningStrip(lightning, realtimeMs, wide = true)
            } else {
                // Lightning on a phone: the "Capturing" label, the strip, then the quality capsule.
                CapturingLabel()
                // On a phone the capsule comes after the strip rather than beside it.
                LightningStrip(lightning, realtimeMs, wide = false)
                QualityCapsule(snapshot)
            }
            // Calm network-type badge during active capture — never a warning state.
            if (state.useCellular) UsingCellularIndicator()
            // Device-condition status lines for opt-in heavy steps.
            if (state.heavy) HeavyStatusRow(state.onBattery, state.heavyPaused)
            // Disconnect warning: the network just left mid-capture — explains the flat
            // lines that follow instead of letting them read as the app freezing.
            if (snapshot?.wifiConnected == false) {
                // The label follows the selected transport; the color is always the error color.
                NetworkDisconnectedBanner(state.useCellular)
            }
            // Notice banner — quiet reminder to keep the app open during a capture.
            if (noticeOpen) KeepOpenBanner { noticeOpen = false }
            // In the wide layout, both columns get weight 1f, so each takes half the row whatever
            // its content.
            if (wide) {
                // Large screens: the ticker on top, then two columns — latency chart + stat
                // grid on the left, honeycomb, note chips and trivia on the right.
                ActivityTicker()
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(WmSpacing.section),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(WmSpacing.section),
                    ) {
                        LiveLatencyChart()
                        StatGrid(snapshot, nowMs)
                    }
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(WmSpacing.section),
                    ) {
                        HoneycombView(state.durationSeconds)
                        NoteChips(state.isFlight, state.capturedNotes, onNote)
                        TriviaLine(state.durationSeconds, state.isFlight)
                    }
                }
            } else {
                ActivityTicker()
                StatGrid(snapshot, nowMs)
                HoneycombView(state.durationSeconds)
                NoteChips(state.isFlight, state.capturedNotes, onNote)
                TriviaLine(state.durationSeconds, state.isFlight)
            }

            // Filtered-network disclosure — shown once a snapshot exists and a disclosure applies.
            snapshot?.let {
                // The second ?.let renders text only when a snapshot exists and notice yields a
                // non-null result.
                FilteredNetwork.notice(it.quicBlocked, it.videoThrottled, state.isFlight, it.isGeo)
            }?.let { notice ->
                Text(
                    text = notice,
                    style = MaterialTheme.typography.bodySmall,
                    color = WmColor.secondaryLabel,
                )
            }

            // With no snapshot, the list is empty and no banner shows.
            val warnings = snapshot?.warnings ?: emptyList()
            if (warnings.isNotEmpty()) WarningsBanner(warnings)

            // Bottom spacer so the last panel does not end flush against the scroll edge.
            Spacer(Modifier.height(WmSpacing.chip))
        }
        // Fixed gap between the scroll area and the pinned buttons.
        Spacer(Modifier.height(WmSpacing.grid))
        // Copied into a local so the null check below smart-casts. A property read of
        // state.captureId would not.
        val captureId = state.captureId
        // Both a caller opt-in and a capture id are required. Without either, the Stop button
        // follows the spacer directly.
        if (showCopyLink && captureId != null) {
            // This state lives inside the conditional. If the button leaves composition, "Copied!"
            // resets. A second tap within 2 s keeps copied true, so the effect does not restart
            // and the label reverts 2 s after the first tap.
            var copied by remember { mutableStateOf(false) }
            // Keyed on copied: setting it true starts the 2 s timer, and resetting it to false
            // relaunches the effect, which then does nothing.
            LaunchedEffect(copied) { if (copied) { delay(2_000); copied = false } }
            WmSecondaryButton(if (copied) "Copied!" else "Copy link", {
                // A null clipboard service skips the copy, but the label still flips to "Copied!".
                val clipboard = context.getSystemService(ClipboardManager::class.java)
                clipboard?.setPrimaryClip(
                    ClipData.newPlainText("Results link", ResultsUrl.forCapture(captureId)),
                )
                // Set only after the copy attempt, so the label confirms the tap.
                copied = true
            })
            Spacer(Modifier.height(WmSpacing.grid))
        }
        // Stop asks for confirmation before ending the session.
        Button(
            onClick = { stopDialog = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError,
            ),
        ) { Text("Stop") }
    }
    // Drawn outside the Column so it overlays the whole screen. Confirm closes the dialog before
    // calling onStop, and dismiss or "Keep" only closes it.
    if (stopDialog) {
        AlertDialog(
            onDismissRequest = { stopDialog = false },
            confirmButton = {
                TextButton(onClick = { stopDialog = false; onStop() }) { Text("Stop") }
            },
            dismissButton = { TextButton(onClick = { stopDialog = false }) { Text("Keep") } },
            title = { Text("Stop capture?") },
            text = {
                Text(
                    if (showCopyLink) {
                        "This ends the measurement session and uploads what's been captured."
                    } else {
                        "This ends the measurement session and keeps the capture on this device."
                    },
                )
            },
        )
    }
}

/** The large timer readout; [nowSeconds] is the current wall-clock time in epoch seconds. */
@Composable
private fun TimerReadout(state: CaptureUiState, nowSeconds: Long) {
    val started = state.startedAtEpoch
    // Before the start time is known, only "Starting…" shows, with no Capturing label. The early
    // return skips the Countdown calls.
    if (started == null) {
        Text(
            text = "Starting…",
            style = MaterialTheme.typography.headlineMedium,
        )
        return
    }
    val elapsedSeconds = Countdown.elapsedSeconds(started, nowSeconds)
    // goalReached only picks the readout color. Whether it can be set depends on
    // Countdown.timerDisplay and agendaDriven.
    val (timerText, goalReached) = Countdown.timerDisplay(
        state.durationSeconds,
        elapsedSeconds,
        state.agendaDriven,
    )
    // "Capturing" label above the readout.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        CapturingLabel()
        Text(
            text = timerText,
            fontFamily = WmType.mono,
            fontWeight = FontWeight.Bold,
            fontSize = 56.sp,
            // Red once the readout is flagged by Countdown.timerDisplay.
            color = if (goalReached) {
                // Error color matches the Stop button.
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurface
            },
        )
    }
}

/** `Capturing` — small title in the on-surface-variant color. */
@Composable
private fun CapturingLabel() {
    Text(
        text = "Capturing",
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Quality capsule: the quality pill, a provider pill when known, and a No Internet pill. */
@Composable
private fun QualityCapsule(snapshot: LiveSnapshot?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(WmSpacing.chip),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val quality = snapshot?.badgeQuality
        when {
            // A missing snapshot or a missing badge quality both show "Measuring…", and no
            // provider pill.
            snapshot == null || quality == null -> QualityPill("Measuring…", WmColor.secondaryLabel)
            else -> {
                val provider = snapshot.providerLabel
                // The second argument is true only for a geo snapshot with no provider label.
                QualityPill(
                    text = quality.displayLabel(snapshot.isGeo && provider == null),
                    color = quality.displayColor(),
                )
                // The provider pill appears only when a label exists.
                provider?.let { QualityPill(it, WmColor.accent) }
            }
        }
        // Checked outside the when, so "No Internet" can sit next to "Measuring…" or next to any
        // quality pill.
        if (snapshot?.noInternet == true) {
            // Reuses the BROKEN rating color so the pill matches broken tiles.
            QualityPill("No Internet", QualityRating.BROKEN.displayColor())
        }
    }
}

/** The 6-tile stat grid (latency / loss / download / upload / DNS / TCP). */
@Composable
private fun StatGrid(snapshot: LiveSnapshot?, nowMs: Long) {
    val isGeo = snapshot?.isGeo == true
    // Without internet, latency and loss rate as broken.
    val offline = snapshot?.noInternet == true
    // A metric missing from the map passes null to formatTimeAgo.
    val metricAt = snapshot?.metricUpdatedAt ?: emptyMap()
    // Set once loss has held unchanged for more than 5 s.
    val lossChangedAt = snapshot?.lastLossChangeEpochMs
    // Requires at least one ping sample and a known change time. With a change at 10_000 ms, nowMs
    // 15_001 gives 5_001 > 5_000, so it is true. At exactly 15_000 it is still false.
    val lossSteady = (snapshot?.pingSamples ?: 0) > 0 &&
        lossChangedAt != null && nowMs - lossChangedAt > 5_000L
    val tiles = arrayOf(
        Tile(
            "Latency", formatMs(snapshot?.headlineLatencyMs), "ms",
            if (offline) QualityRating.BROKEN else QualityRating.rateLatency(snapshot?.headlineLatencyMs, isGeo),
        ),
        Tile(
            "Loss", formatLoss(snapshot?.headlineLossPct), "%",
            if (offline) QualityRating.BROKEN else QualityRating.rateLoss(snapshot?.headlineLossPct),
            breathing = lossSteady,
        ),
        Tile(
            "Download", formatMbps(snapshot?.downMbps), "Mbps",
            QualityRating.rateDownload(snapshot?.downMbps),
            subtitle = formatTimeAgo(metricAt["download"], nowMs),
        ),
        Tile(
            "Upload", formatMbps(snapshot?.upMbps), "Mbps",
            QualityRating.rateUpload(snapshot?.upMbps),
            subtitle = formatTimeAgo(metricAt["upload"], nowMs),
        ),
        // Advanced telemetry: no quality rating.
        Tile("DNS", formatMs(snapshot?.dnsMs), "ms", subtitle = formatTimeAgo(metricAt["dns"], nowMs)),
        Tile("TCP", formatMs(snapshot?.tcpMs), "ms", subtitle = formatTimeAgo(metricAt["tcp"], nowMs)),
    )
    // Tiles keep the fixed order latency, loss, download, upload, DNS, TCP.
    StatTileGrid(tiles.toList(), Modifier, true)
}

/** Network-disconnected banner — the link just left mid-capture. */
@Composable
private fun NetworkDisconnectedBanner(cellular: Boolean) {
    IconLine(
        icon = WmIcons.wifiOff,
        text = if (cellular) "Cellular disconnected" else "WiFi disconnected",
        color = MaterialTheme.colorScheme.error,
    )
}

/** A tiny icon + text row in one color — the shared language of the status lines. */
@Composable
private fun IconLine(icon: ImageVector, text: String, color: Color, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(WmSpacing.tight)) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(14.dp))
        Text(text = text, style = MaterialTheme.typography.bodySmall, color = color)
    }
}

/** Calm cellular badge — informs, never alarms. */
@Composable
private fun UsingCellularIndicator() {
    IconLine(WmIcons.radiowaves, "Using cellular", WmQuality.good)
}

/** Device-condition status line — heavy-step pause reason (thermal/low-power) and the
 *  on-battery indicator. Shows nothing when neither applies. */
@Composable
private fun HeavyStatusRow(onBattery: Boolean, heavyPaused: String?) {
    // Any value other than "thermal" or "lowpower", including null, gives no pause line.
    val pauseLine = when (heavyPaused) {
        "thermal" -> "Heavy paused — device hot"
        "lowpower" -> "Heavy paused — low power mode"
        else -> null
    }
    // Neither a pause nor battery power means the row is omitted entirely, leaving no empty gap.
    if (pauseLine == null && !onBattery) return
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(WmSpacing.chip),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val color = MaterialTheme.colorScheme.onSurfaceVariant
        pauseLine?.let { IconLine(WmIcons.pauseCircle, it, color) }
        if (onBattery) IconLine(WmIcons.battery, "On battery", color)
    }
}

/** Quiet keep-the-app-open notice with a dismiss-×. */
@Composable
private fun KeepOpenBanner(onClose: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(WmColor.surface, RoundedCornerShape(WmRadius.banner))
            .padding(start = WmSpacing.card),
        horizontalArrangement = Arrangement.spacedBy(WmSpacing.chip),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            WmIcons.phone,
            contentDescription = null,
            tint = WmColor.secondaryLabel,
            modifier = Modifier.size(14.dp),
        )
        Text(
            text = "Keep app open during capture",
            style = MaterialTheme.typography.bodySmall,
            color = WmColor.secondaryLabel,
            modifier = Modifier.weight(1f),
        )
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, contentDescription = null)
        }
    }
}

/** Capped warnings banner — last 2 lines, amber. */
@Composable
private fun WarningsBanner(warnings: List<String>) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Only the newest two are shown: of five warnings, the 4th and 5th. Fewer than two shows
        // them all.
        for (message in warnings.takeLast(2)) {
            IconLine(Icons.Outlined.Warning, message, WarnOrange)
        }
    }
}

/** Construct a preview snapshot for the composable previews. */
fun previewSnapshot(
    quality: QualityRating = QualityRating.GOOD,
    noInternet: Boolean = false,
    wifiConnected: Boolean = true,
    warnings: List<String> = emptyList(),
): LiveSnapshot {
    // One shared now keeps every preview timestamp offset consistent with the others.
    val now = System.currentTimeMillis()
    // Arguments are positional, so their order must match LiveSnapshot's constructor. Download and
    // DNS are stamped 125_000 ms before now, upload and TCP 40_000 ms before.
    return LiveSnapshot(
        true,
        false,
        false,
        noInternet,
        620.0,
        1.2,
        22.5,
        2.1,
        615.0,
        120,
        2,
        1,
        quality,
        "geo",
        90.0,
        210.0,
        -58,
        wifiConnected,
        warnings,
        now - 8_000,
        mapOf(
            "download" to now - 125_000,
            "upload" to now - 40_000,
            "dns" to now - 125_000,
            "tcp" to now - 40_000,
        ),
    )
}

/** Preview state for an agenda-driven capture, [atS] seconds in. */
fun lightningPreviewState(atS: Double, videoStalls: Boolean = false) = CaptureUiState(
    CapturePhase.RUNNING,
    "wm-preview",
    System.currentTimeMillis() / 1000 - atS.toLong(),
    60L,
    // The agenda runs in these previews, so the timed panel is swapped out.
    true,
    previewLightningProgress(
        atS,
        videoStalls,
        SystemClock.elapsedRealtime() - (1000 * atS).toLong(),
    ),
    previewSnapshot(),
)

/**
 * Fixed phone size of 360 × 720 dp, below the large-screen split.
 */
@Preview(showBackground = true, showSystemUi = true, widthDp = 360, heightDp = 720)
@Composable
private fun RunningScreenPreview() {
    WiFiMonitorTheme {
        RunningScreen(
            state = lightningPreviewState(atS = 15.0),
            onStop = {},
        )
    }
}

/**
 * Two previews: the default device and a landscape pixel_5.
 */
@Preview(showBackground = true, showSystemUi = true, name = "Tablet · Control Room")
@Preview(showBackground = true, showSystemUi = true, name = "Tablet · Control Room", device = "spec:parent=pixel_5,orientation=landscape")
@Composable
private fun RunningScreenTabletPreview() {
    WiFiMonitorTheme {
        RunningScreen(
            state = lightningPreviewState(atS = 15.0),
            onStop = {},
        )
    }
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun RunningScreenLightningPreview() {
    WiFiMonitorTheme {
        RunningScreen(
            state = lightningPreviewState(atS = 15.0),
            onStop = {},
        )
    }
}

@Preview(showBackground = true, showSystemUi = true, name = "Lightning · Tablet")
@Preview(showBackground = true, showSystemUi = true, name = "Lightning · Tablet", device = "spec:parent=pixel_5,orientation=landscape")
@Composable
private fun RunningScreenLightningTabletPreview() {
    // Lightning on a large screen: "Capturing" + capsule on one row, the wide lightning strip.
    WiFiMonitorTheme {
        RunningScreen(
            state = lightningPreviewState(atS = 15.0),
            onStop = {},
        )
    }
}

/**
 * A timed state with no lightning progress, so the timer panel shows with the cellular badge. It
 * started 23 s before the preview renders.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun RunningScreenCellularPreview() {
    WiFiMonitorTheme {
        RunningScreen(
            state = CaptureUiState(
                phase = CapturePhase.RUNNING,
                captureId = "wm-preview",
                durationSeconds = 60,
                startedAtEpoch = System.currentTimeMillis() / 1000 - 23,
                snapshot = previewSnapshot(),
                useCellular = true,
            ),
            onStop = {},
        )
    }
}

/**
 * A broken-quality snapshot with noInternet set. Latency and loss rate as broken, and the No
 * Internet pill shows.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun RunningScreenNoInternetPreview() {
    WiFiMonitorTheme {
        RunningScreen(
            state = CaptureUiState(
                phase = CapturePhase.RUNNING,
                captureId = "wm-preview",
                durationSeconds = 60,
                startedAtEpoch = System.currentTimeMillis() / 1000 - 5,
                snapshot = previewSnapshot(quality = QualityRating.BROKEN, noInternet = true),
            ),
            onStop = {},
        )
    }
}
