/*
 * Renders the results screen shown after a capture in Jetpack Compose. It has a header with the
 * capture ID, a quality summary with metric tiles and diagnostics, report and share buttons, and a
 * New Test button. ResultsScreen reads the CaptureUiState and polls the CSV upload status on the
 * IO dispatcher every two seconds while it stays pending. It reads throughput samples and extra
 * results from CaptureBus once per capture ID. Wide screens place the summary beside a latency
 * chart, while narrow ones show only the summary. Tile builders return null to leave a tile out of
 * the grid.
 */
package com.belreno.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belreno.android.CaptureBus
import com.belreno.android.CapturePhase
import com.belreno.android.CaptureUiState
import com.belreno.android.ResultsExtras
import com.belreno.android.ThroughputSamples
import com.belreno.android.detection.LiveSnapshot
import com.belreno.android.detection.Percentiles
import com.belreno.android.model.NetflixResult
import com.belreno.android.model.QualityRating
import com.belreno.android.model.ResultsUrl
import com.belreno.android.model.ShareStatus
import com.belreno.android.model.UploadState
import com.belreno.android.model.WindowSize
import com.belreno.android.model.shareStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Delay between polls while the CSV upload is still pending. */
private const val UPLOAD_POLL_MS = 2_000L

/**
 * Screen entry point; onNewTest is called only from the New Test button. resultsUrl is null
 * whenever captureId is null, and that replaces the report/share row with a "not ready" note.
 */
@Composable
fun ResultsScreen(state: CaptureUiState, onNewTest: () -> Unit) {
    val context = LocalContext.current
    val snapshot = state.snapshot
    val captureId = state.captureId
    val resultsUrl = captureId?.let(ResultsUrl::forCapture)
    val csvPath = state.csvName

    // Poll the CSV upload state until it is no longer pending.
    val shareStatus = remember(csvPath) { mutableStateOf<ShareStatus?>(null) }
    // Keyed on csvPath, so a new CSV name cancels the old loop and starts again with a fresh null
    // status. With a null path nothing loads, so no status row appears and Share stays disabled.
    // Each pass publishes the status before testing for PENDING, so even a final first result is
    // shown. The loop stops at the first non-pending state, and leaving composition cancels it
    // during the delay.
    LaunchedEffect(csvPath) {
        if (csvPath == null) return@LaunchedEffect
        // The loader runs on Dispatchers.IO and returns a pair of upload state and message,
        // unpacked here into reassignable vars.
        var (upload, message) = withContext(Dispatchers.IO, uploadStatusLoader(context, csvPath))
        while (true) {
            shareStatus.value = shareStatus(upload, message)
            if (upload != UploadState.PENDING) break
            delay(UPLOAD_POLL_MS)
            // A destructuring declaration cannot reassign the existing vars, so the polled pair is
            // unpacked field by field.
            val poll = withContext(Dispatchers.IO, uploadStatusLoader(context, csvPath))
            upload = poll.first
            message = poll.second
        }
    }
    // Config-aware large screen two-pane; phone stack.
    val large = WindowSize.isLargeScreen(LocalConfiguration.current.screenWidthDp)
    // Keyed on captureId, so CaptureBus is read once per capture rather than on every
    // recomposition; a new capture ID reads it again.
    val samples = remember(captureId) { CaptureBus.throughputSamples() }
    val extras = remember(captureId) { CaptureBus.resultsExtras() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Header: title on the left, Capture ID on the right (monospace, secondary).
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Results",
                style = MaterialTheme.typography.headlineMedium,
            )
            // The weighted spacer takes all free width, pushing the capture ID to the right edge.
            Spacer(Modifier.weight(1f))
            if (captureId != null) {
                Text(
                    text = captureId,
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Two columns of equal weight split the row evenly between summary and chart.
        if (large) {
            // Summary on the left, latency chart on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    ResultsSummary(snapshot, samples, extras, state.isFlight)
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    ResultsLatencyChart(captureId.orEmpty())
                }
            }
        } else {
            ResultsSummary(snapshot, samples, extras, state.isFlight)
        }

        if (resultsUrl != null) {
            // The status line appears only after the first upload status has been loaded.
            shareStatus.value?.let { UploadStatusRow(it) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(WmSpacing.card),
                verticalAlignment = Alignment.Top,
            ) {
                WmSecondaryButton(
                    label = "View Report",
                    onClick = {
                        launchSafely(context, Intent(Intent.ACTION_VIEW, Uri.parse(resultsUrl)))
                    },
                    icon = WmIcons.compass,
                    modifier = Modifier.weight(1f),
                )
                // Share is enabled only when the loaded status is ready; a null status (no CSV
                // yet, or not loaded yet) keeps it disabled. View Report has no such gate.
                WmSecondaryButton(
                    label = "Share",
                    enabled = shareStatus.value?.ready == true,
                    onClick = {
                        val share = Intent(Intent.ACTION_SEND).apply {
                            // The URL is sent as plain text and wrapped in a chooser so the user
                            // picks the target app.
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, resultsUrl)
                        }
                        launchSafely(context, Intent.createChooser(share, "Share results"))
                    },
                    icon = Icons.Filled.Share,
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            Text(
                text = "Results link not ready yet",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        WmPrimaryButton(
            label = "New Test",
            onClick = onNewTest,
            icon = Icons.Filled.Add,
        )
    }
}

/**
 * Shows the upload message in the good-quality color once ready, otherwise in the muted variant
 * color.
 */
@Composable
private fun UploadStatusRow(status: ShareStatus) {
    Text(
        text = status.message,
        style = MaterialTheme.typography.bodySmall,
        color = if (status.ready) {
            WmQuality.good
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
}

// The results content: quality header, metric tiles, diagnostics and test counts.
@Composable
private fun ColumnScope.ResultsSummary(
    snapshot: LiveSnapshot?,
    samples: ThroughputSamples,
    extras: ResultsExtras,
    isFlight: Boolean,
) {
    // QualityHeader handles a null snapshot itself, so the summary always starts with a headline.
    QualityHeader(snapshot)

    // Outage callout, shown under `QualityHeader` when the detector flagged no internet.
    if (snapshot?.noInternet == true) {
        Text(
            text = "No internet connectivity was detected during this capture.",
            style = MaterialTheme.typography.bodyMedium,
            color = QualityRating.BROKEN.displayColor(),
        )
    }

    MetricsGrid(snapshot, samples, extras)
    DiagnosticsCard(snapshot, isFlight)

    // Counts are shown only with a snapshot. Speed tests add netflixTests from extras to the
    // snapshot's own count. For example, 240 pings, 2 speed tests, 1 netflix test and 1 video test
    // give "240 pings · 3 speed tests · 1 video test". With zero video tests the suffix is
    // dropped.
    if (snapshot != null) {
        val speedCount = snapshot.speedTestCount + extras.netflixTests
        val videoSuffix = if (extras.videoTests > 0) {
            " · ${extras.videoTests} video test${if (extras.videoTests == 1) "" else "s"}"
        } else {
            ""
        }
        Text(
            text = "${snapshot.pingSamples} ping${if (snapshot.pingSamples == 1) "" else "s"} · $speedCount speed test${if (speedCount == 1) "" else "s"}$videoSuffix",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * startActivity throws when no app can handle the intent. runCatching catches that, logs it and
 * leaves the screen running instead of crashing.
 */
private fun launchSafely(context: Context, intent: Intent) {
    runCatching { context.startActivity(intent) }.onFailure { err ->
        Log.e("ResultsScreen", "no activity for intent", err)
    }
}

/** Centered headline quality word in its quality color, with an explanation when worse than good. */
@Composable
private fun QualityHeader(snapshot: LiveSnapshot?) {
    val quality = snapshot?.quality
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no rating, only "Capture complete" is shown; return@Column leaves the column body
        // early, skipping the label and the explanation.
        if (quality == null) {
            Text(
                text = "Capture complete",
                style = MaterialTheme.typography.headlineSmall,
            )
            return@Column
        }
        // A non-null quality means the snapshot is non-null too, so its fields are read directly.
        Text(
            text = quality.displayLabel(snapshot.isGeo),
            color = quality.displayColor(),
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // Only ratings ordered after GOOD by QualityRating's comparison get the explanation line,
        // built from the same headline latency, loss and throughput values shown in the tiles.
        if (quality > QualityRating.GOOD) {
            Text(
                text = QualityRating.explanation(
                    snapshot.headlineLatencyMs,
                    snapshot.headlineLossPct,
                    snapshot.downMbps,
                    snapshot.upMbps,
                    snapshot.isGeo,
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun MetricsGrid(
    snapshot: LiveSnapshot?,
    samples: ThroughputSamples,
    extras: ResultsExtras,
) {
    // Local helper that gives each rated tile a subtitle and color taken from its rating. The
    // label always uses isGeo = false. A null rating leaves both subtitle and color null.
    fun tile(title: String, value: String, unit: String, rating: QualityRating?) = Tile(
        label = title,
        value = value,
        unit = unit,
        rating = rating,
        subtitle = rating?.displayLabel(isGeo = false),
        subtitleColor = rating?.displayColor(),
    )

    // Only the latency rating takes the geo flag into account; a null snapshot counts as not geo.
    val isGeo = snapshot?.isGeo == true
    // The four core tiles always appear, in this order, even with a null snapshot, since their
    // formatters and raters receive nullable values. The netflix and video startup tiles are added
    // only when their builders return non-null.
    val tiles = buildList {
        add(tile("Download", formatMbps(snapshot?.downMbps), "Mbps", QualityRating.rateDownload(snapshot?.downMbps)))
        add(tile("Upload", formatMbps(snapshot?.upMbps), "Mbps", QualityRating.rateUpload(snapshot?.upMbps)))
        add(tile("Latency", formatMs(snapshot?.headlineLatencyMs), "ms", QualityRating.rateLatency(snapshot?.headlineLatencyMs, isGeo)))
        add(tile("Packet Loss", formatLoss(snapshot?.headlineLossPct), "%", QualityRating.rateLoss(snapshot?.headlineLossPct)))
        // A null throttled tag is treated as not throttled.
        netflixTile(samples, extras.netflixAttempted, snapshot?.netflixThrottledTag == true)?.let(::add)
        videoStartupTile(extras)?.let(::add)
    }

    StatTileGrid(tiles = tiles)
}

/** The Netflix result as a StatTile.
 *  [NetflixResult.card] decides whether there is a card; this only formats the value
 *  (integer "%.0f" when `wholeNumber`, else `formatMbps`). Unrated. */
private fun netflixTile(
    s: ThroughputSamples,
    attempted: Boolean,
    throttled: Boolean,
): Tile? {
    // Both sample lists are reduced to medians. When NetflixResult.card returns null, the whole
    // tile is dropped.
    val card = NetflixResult.card(
        Percentiles.median(s.netflix),
        Percentiles.median(s.netflixX4),
        attempted,
        throttled,
    ) ?: return null
    // A null value shows an em dash. With wholeNumber, 12.6 shows "13"; otherwise formatMbps is
    // used.
    val valueText = when (val value = card.value) {
        null -> "—"
        else -> if (card.wholeNumber) "%.0f".format(value) else formatMbps(value)
    }
    return Tile("Netflix", valueText, card.unit, subtitle = card.subtitle)
}

/**
 * Builds an unrated tile from videoStartupMs, with videoRung as subtitle; no startup time means no
 * tile. The value is rounded before the unit is chosen. For example, 850.4 becomes "850" ms and
 * 1480 becomes "1.5" s. 999.6 rounds to 1000 and so shows "1.0" s rather than "1000" ms.
 */
private fun videoStartupTile(extras: ResultsExtras): Tile? {
    val ms = extras.videoStartupMs ?: return null
    val rounded = Math.round(ms).toDouble()
    val (text, unit) = if (rounded < 1000) "%.0f".format(rounded) to "ms"
    else "%.1f".format(rounded / 1000) to "s"
    return Tile(
        label = "Video Startup",
        value = text,
        unit = unit,
        subtitle = extras.videoRung,
    )
}

// Diagnostics card for DNS / TCP / QUIC.
// Shown only when there's something to report.
@Composable
private fun DiagnosticsCard(snapshot: LiveSnapshot?, isFlight: Boolean) {
    // DNS and TCP timings show whenever present. A QUIC block is reported only for captures that
    // are not flight captures.
    val dns = snapshot?.dnsMs
    val tcp = snapshot?.tcpMs
    val quicBlocked = snapshot?.quicBlocked == true && !isFlight
    // With nothing to report the card is skipped entirely, not drawn empty.
    if (dns == null && tcp == null && !quicBlocked) return

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(WmSpacing.card),
            verticalArrangement = Arrangement.spacedBy(WmSpacing.chip),
        ) {
            Text(
                text = "Diagnostics",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Each present stat gets equal weight, so one to three entries share the row width
            // evenly.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                dns?.let {
                    DiagStat(label = "DNS", value = "${formatMs(it)} ms", modifier = Modifier.weight(1f))
                }
                tcp?.let {
                    DiagStat(label = "TCP", value = "${formatMs(it)} ms", modifier = Modifier.weight(1f))
                }
                if (quicBlocked) {
                    DiagStat(label = "QUIC", value = "Blocked", modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * One diagnostic figure: monospace value centered above a small muted label.
 */
@Composable
private fun DiagStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
        )
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// Compact results screen.
@Preview
@Composable
private fun ResultsScreenPreview() = WiFiMonitorTheme {
    // Compact preview; the snapshot is rated GOOD, so the header shows its label without an
    // explanation line.
    ResultsScreen(
        state = CaptureUiState(
            phase = CapturePhase.FINISHED,
            captureId = "wm-preview1234",
            snapshot = LiveSnapshot(
                true, false, false, false,
                640.0, 0.8,
                24.5, 2.3, 630.0,
                240,
                2,
                1,
                QualityRating.GOOD,
                "geo",
                88.0, 205.0, -55,
            ),
        ),
        onNewTest = {},
    )
}

// Wider frame so both columns render side by side, as on a fold or tablet.
@Preview(widthDp = 900)
@Composable
private fun ResultsScreenTabletPreview() = WiFiMonitorTheme {
    // Same data as the compact preview except one positional field, rendered at 900 dp to exercise
    // the wide layout.
    val snap = LiveSnapshot(
        true, false, false, false,
        640.0, 0.8,
        24.5, 2.3, 630.0,
        240,
        2,
        2,
        QualityRating.GOOD,
        "geo",
        88.0, 205.0, -55,
    )
    // The Surface supplies the app background behind the screen, which the compact preview renders
    // without.
    Surface(color = WmColor.background) {
        ResultsScreen(
            state = CaptureUiState(
                phase = CapturePhase.FINISHED,
                captureId = "wm-preview1234",
                snapshot = snap,
            ),
            onNewTest = {},
        )
    }
}
