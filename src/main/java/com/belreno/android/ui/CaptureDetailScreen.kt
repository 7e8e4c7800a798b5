/*
 * Shows one saved capture from the history store. CaptureDetailScreen looks up the entry by id on
 * the IO dispatcher and draws nothing until that lookup finishes. It then hands the entry to
 * DetailContent, or calls onBack when there is no match. DetailContent stacks a date header, a
 * quality header, an optional interruption warning, a metric grid, a summary line, the id, two
 * action buttons and the upload status. The buttons start activities through launchSafely, and the
 * shareStatus result drives both whether Share is enabled and the status text.
 */
package com.belreno.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belreno.android.data.CaptureHistoryStore
import com.belreno.android.model.CaptureSummary
import com.belreno.android.model.QualityRating
import com.belreno.android.model.ShareStatus
import com.belreno.android.model.UploadState
import com.belreno.android.model.shareStatus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Capture detail: header with verdict-colored quality, key-metric grid,
 *  View Report (ACTION_VIEW) + Share (ACTION_SEND) buttons, and the upload
 *  state in plain language. */
@Composable
fun CaptureDetailScreen(captureId: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    // Stays null while the lookup runs and when nothing matches, so resolved is what tells "still
    // loading" apart from "not found".
    var entry by remember { mutableStateOf<CaptureHistoryStore.Entry?>(null) }
    var resolved by remember { mutableStateOf(false) }
    // Keyed on captureId, so the lookup runs on first composition and again whenever a different
    // id is passed in.
    LaunchedEffect(captureId) {
        // A null id skips the store and yields null. Otherwise the first entry whose summary
        // captureId equals the id wins, so duplicate ids resolve to whichever comes first in the
        // list entries returns.
        entry = captureId?.let {
            withContext(Dispatchers.IO) {
                CaptureHistoryStore.entries(context)
                    .firstOrNull { e -> e.summary.captureId == it }
            }
        }
        // Set only after entry is assigned, so the not-found branch below can only be reached once
        // the lookup has actually completed.
        resolved = true
    }
    // Routes the system back gesture to the same callback as the header's back control.
    BackHandler(onBack = onBack)
    // Copied into a local val because entry is a delegated state property and cannot be smart-cast
    // to non-null.
    val target = entry
    if (target != null) {
        DetailContent(
            summary = target.summary,
            uploadState = target.uploadState,
            uploadError = target.uploadError,
            onBack = onBack,
        )
    } else if (resolved) {
        // unknown id (no matching history entry): leave the screen
        LaunchedEffect(Unit) { onBack() }
    }
}

@Composable
internal fun DetailContent(
    summary: CaptureSummary,
    uploadState: UploadState,
    uploadError: String?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Derived once from the upload state and error, then used both to enable Share and to word the
    // status line at the bottom.
    val upload = shareStatus(uploadState, uploadError)
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(WmSpacing.sectionLarge),
        verticalArrangement = Arrangement.spacedBy(WmSpacing.section),
    ) {
        BackHeader(
            title = formatHistoryDate(summary.startedAtEpochMs),
            onBack = onBack,
        )

        QualityHeader(summary)

        // Shown only for truncated captures; the icon has no content description because the text
        // beside it carries the meaning.
        if (summary.isTruncated) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(WmSpacing.tight),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = WmQuality.fair,
                )
                Text(
                    text = "Capture was interrupted",
                    color = WmQuality.fair,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        KeyMetrics(summary)

        // For example, 300 seconds, mode "Standard" and 240 pings give "300s · Standard · 240
        // pings". A pingCount of 1 gives "1 ping", and 0 still gets the plural.
        val subline =
            buildString {
                append(summary.durationSeconds.toString()).append("s")
                append(" · ").append(summary.mode)
                append(" · ").append(summary.pingCount.toString()).append(" ping")
                if (summary.pingCount != 1) append("s")
            }
        Text(
            text = subline,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(WmSpacing.tight))
        Text(
            text = summary.captureId,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace,
        )

        // Computed once per composition and captured by both click lambdas, so View Report and
        // Share always use the same URL.
        val resultsUrl = summary.resultsUrl()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(WmSpacing.card),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight 1f, so they split the row width equally.
            WmSecondaryButton(
                label = "View Report",
                onClick = {
                    launchSafely(
                        context,
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(resultsUrl),
                        ),
                    )
                },
                modifier = Modifier.weight(1f),
                icon = WmIcons.compass,
            )
            // Disabled until the upload status reports ready, while View Report stays enabled
            // regardless of upload state.
            WmSecondaryButton(
                label = "Share",
                onClick = {
                    // ACTION_SEND chooser with the results URL as plain text
                    val intent =
                        Intent(Intent.ACTION_SEND).apply {
                            // Plain-text MIME type, so any app that accepts text can be offered as
                            // a target.
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, resultsUrl)
                        }
                    launchSafely(context, Intent.createChooser(intent, "Share results"))
                },
                modifier = Modifier.weight(1f),
                enabled = upload.ready,
                icon = Icons.Filled.Share,
            )
        }

        UploadStatus(uploadState, upload)
    }
}

/** Verdict-colored quality label plus the non-empty location / network. */
@Composable
private fun QualityHeader(summary: CaptureSummary) {
    Column(
        verticalArrangement = Arrangement.spacedBy(WmSpacing.tight),
        horizontalAlignment = Alignment.Start,
    ) {
        // With no quality rating the large label is omitted entirely. The label text depends on
        // isGeo, and the color comes from the rating itself.
        summary.quality?.let {
            Text(
                text = it.displayLabel(summary.isGeo),
                color = it.displayColor(),
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Empty parts are dropped before joining. Location "" with network "Cafe" gives just
        // "Cafe", and when both are empty the line is not drawn at all.
        val detail =
            listOf(summary.location, summary.network)
                .filter { it.isNotEmpty() }
                .joinToString(" · ")
        if (detail.isNotEmpty()) {
            Text(
                text = detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Key metrics grid: download / upload / latency / loss, each verdict-colored. */
@Composable
private fun KeyMetrics(summary: CaptureSummary) {
    // Each tile takes its value and its rating from the same summary field. Only latency's rating
    // also depends on isGeo, so the same median can be rated differently for geo captures.
    StatTileGrid(
        listOf(
            Tile(
                label = "Download",
                value = formatMbps(summary.lastDownloadMbps),
                unit = "Mbps",
                rating = QualityRating.rateDownload(summary.lastDownloadMbps),
            ),
            Tile(
                label = "Upload",
                value = formatMbps(summary.lastUploadMbps),
                unit = "Mbps",
                rating = QualityRating.rateUpload(summary.lastUploadMbps),
            ),
            Tile(
                label = "Latency",
                value = formatMs(summary.medianLatencyMs),
                unit = "ms",
                rating = QualityRating.rateLatency(summary.medianLatencyMs, summary.isGeo),
            ),
            Tile(
                label = "Loss",
                value = formatLoss(summary.lossPct),
                unit = "%",
                rating = QualityRating.rateLoss(summary.lossPct),
            ),
        ),
    )
}

@Composable
private fun UploadStatus(uploadState: UploadState, status: ShareStatus) {
    // The when has no else, so it must cover every UploadState. Adding a new state will fail to
    // compile here until a branch is added.
    val (icon, statusColor) =
        when (uploadState) {
            UploadState.UPLOADED -> "✓" to WmQuality.good
            UploadState.PENDING -> "↑" to WmColor.secondaryLabel
            UploadState.OPTED_OUT -> "" to WmColor.secondaryLabel
        }
    // When the icon is empty, as for OPTED_OUT, the message is shown alone with no leading space.
    Text(
        text = if (icon.isEmpty()) status.message else "$icon ${status.message}",
        color = statusColor,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Catches any Throwable, including the case where no app can handle the intent, and logs it under
 * "CaptureDetail" instead of crashing the screen.
 */
private fun launchSafely(context: Context, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (t: Throwable) {
        Log.e("CaptureDetail", "no activity for intent", t)
    }
}

/**
 * Renders DetailContent with fixed sample data, a PENDING upload and no error, inside the app
 * theme and background surface.
 */
@Preview
@Composable
private fun CaptureDetailPreview() {
    val summary =
        CaptureSummary(
            captureId = "wm-abc12345",
            filename = "wifi_capture_20260710T120000Z.csv",
            startedAtEpochMs = 1_770_000_000_000,
            durationSeconds = 300,
            mode = "Standard",
            location = "United 123 SFO–EWR",
            network = "United_Wifi",
            pingCount = 240,
            lossCount = 3,
            medianLatencyMs = 640.0,
            lastDownloadMbps = 24.5,
            lastUploadMbps = 2.3,
            isGeo = true,
            isTruncated = false,
            qualityRating = "GOOD",
        )
    WiFiMonitorTheme {
        Surface(color = WmColor.background) {
            DetailContent(
                summary = summary,
                uploadState = UploadState.PENDING,
                uploadError = null,
                onBack = {},
            )
        }
    }
}
