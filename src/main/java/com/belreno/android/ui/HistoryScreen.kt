/*
 * Shows the history of saved captures. HistoryScreen loads entries once on the IO dispatcher into
 * a snapshot state list and passes them to the stateless HistoryContent. HistoryContent draws a
 * blank body while loading, an empty-state message when there are no entries, or a lazy list.
 * Deleting an entry takes it out of the in-memory list first, so the row disappears at once, and
 * then removes it from storage in the background. CaptureRow lays out one summary card with its
 * metrics, quality badge and upload status. The preview builders feed fixed sample entries into
 * the same HistoryContent.
 */
package com.belreno.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belreno.android.data.CaptureHistoryStore
import com.belreno.android.model.CaptureSummary
import com.belreno.android.model.QualityRating
import com.belreno.android.model.UploadState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the screen's state. Entries and the loaded flag are remembered, so they survive
 * recomposition. They are reset only when the screen leaves and re-enters composition, and that
 * also restarts the load.
 */
@Composable
fun HistoryScreen(onBack: () -> Unit, onOpenDetail: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A snapshot state list, so the remove call in onDelete triggers recomposition without any
    // extra flag.
    val entries = remember { mutableStateListOf<CaptureHistoryStore.Entry>() }
    // Stays false until the first load finishes. Until then HistoryContent gets null, so the
    // empty-state message is not flashed before data arrives.
    var loaded by remember { mutableStateOf(false) }

    // The constant Unit key makes the load run once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // withContext does the storage read off the main thread, then resumes in the effect's
        // context before the state list is touched.
        val loadedEntries =
            withContext(Dispatchers.IO) {
                loadCaptureEntries(context)
            }
        // Clearing before addAll replaces the contents instead of appending to whatever the list
        // already holds.
        entries.clear()
        entries.addAll(loadedEntries)
        loaded = true
    }
    // Sends the system back gesture to the same callback as the header's back control.
    BackHandler(onBack = onBack)

    // The list is passed only once loading has finished; before that, null tells HistoryContent to
    // leave the body blank.
    HistoryContent(
        list = if (loaded) entries else null,
        onBack = onBack,
        onOpenDetail = onOpenDetail,
        onDelete = { entry ->
            entries.remove(entry)
            scope.launch(Dispatchers.IO) {
                // Runs in the composition-bound scope. If the screen leaves composition, this job
                // is cancelled along with the scope, even though the row was already removed from
                // the visible list.
                deleteCaptureEntry(context, entry)
            }
        },
    )
}

/**
 * Stateless history-list render. `list` null = still loading (chrome
 * draws, body blank).
 */
@Composable
internal fun HistoryContent(
    list: List<CaptureHistoryStore.Entry>?,
    onBack: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onDelete: (CaptureHistoryStore.Entry) -> Unit,
) {
    Column(
        modifier =
            Modifier.fillMaxSize()
                .padding(WmSpacing.sectionLarge)
    ) {
        BackHeader("History", onBack)
        Spacer(modifier = Modifier.padding(top = WmSpacing.chip))

        // weight(1f) gives this box all the height left below the header, so both the centred
        // empty state and the lazy list fill the rest of the screen.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The null case must come first; it also smart-casts list to non-null for the two
            // branches below it.
            when {
                list == null -> Unit // still loading; chrome already drawn.
                list.isEmpty() -> EmptyHistory()
                else ->
                    CaptureList(
                        list = list,
                        onOpenDetail = onOpenDetail,
                        onDelete = onDelete,
                    )
            }
        }
    }
}

/**
 * Centres an icon, a title and a hint inside the full body area left below the header.
 */
@Composable
private fun EmptyHistory() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(WmSpacing.chip),
        ) {
            Icon(
                imageVector = WmIcons.history,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = WmColor.secondaryLabel,
            )
            Text(text = "No Past Tests", style = MaterialTheme.typography.titleMedium)
            Text(
                text = "Completed tests will appear here",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Builds the lazy list: an optional pending-count item first, then one item per entry, in list
 * order.
 */
@Composable
private fun CaptureList(
    list: List<CaptureHistoryStore.Entry>,
    onOpenDetail: (String) -> Unit,
    onDelete: (CaptureHistoryStore.Entry) -> Unit,
) {
    val context = LocalContext.current
    // Pending-upload count header shown when any entries await upload.
    val pendingCount = list.count { it.uploadState == UploadState.PENDING }
    // Four entries with three of them PENDING give pendingCount 3, so one label item is emitted
    // before the four entry items.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(WmSpacing.chip),
    ) {
        if (pendingCount > 0) {
            item { with(CaptureListPendingLabel(pendingCount)) { invoke() } }
        }
        // Keys are the capture ids, so when an entry is deleted the remaining items keep their
        // identity and state. The keys must be unique: LazyColumn rejects a key that is used
        // twice.
        items(list.size, key = { list[it].summary.captureId }) { index ->
            with(CaptureItemContent(list, context, onDelete, onOpenDetail)) { invoke(index) }
        }
    }
}

/**
 * Trailing-aligned delete backdrop in the impaired color, clipped to
 * the card radius.
 */
@Composable
internal fun DeleteBackground() {
    // Modifier order matters here. Clip then background fills the rounded card shape, and the
    // padding after it insets only the icon from the trailing edge.
    Box(
        modifier =
            Modifier.fillMaxSize()
                .clip(RoundedCornerShape(WmRadius.card))
                .background(QualityRating.IMPAIRED.displayColor())
                .padding(horizontal = WmSpacing.section),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = "Delete",
            tint = Color.White,
        )
    }
}

/**
 * Lays out one card. A weighted left column holds the date, mode, warning, location and metrics;
 * the right column holds the quality badge and upload status. Clicking anywhere on the card calls
 * onClick.
 */
@Composable
internal fun CaptureRow(
    entry: CaptureHistoryStore.Entry,
    onClick: () -> Unit,
) {
    val s = entry.summary
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(WmSpacing.card),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column take all the free width, which keeps the badge
            // column pinned to the trailing edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = formatHistoryDate(s.startedAtEpochMs),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = "·",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = s.mode,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The warning icon appears only for truncated summaries and uses the
                    // fair-quality tint.
                    if (s.isTruncated) {
                        Icon(
                            imageVector = Icons.Outlined.Warning,
                            contentDescription = "Interrupted",
                            modifier = Modifier.size(14.dp),
                            tint = WmQuality.fair,
                        )
                    }
                }
                // Empty parts are dropped before joining. Location "SFO" with an empty network
                // gives "SFO". If both are empty the result is "", and the line is skipped.
                val location = listOf(s.location, s.network).filterNot { it.isEmpty() }.joinToString(" · ")
                if (location.isNotEmpty()) {
                    Text(
                        text = location,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The chip row is drawn only if at least one metric exists; inside it, each null
                // metric adds no chip.
                if (s.lastDownloadMbps != null ||
                    s.lastUploadMbps != null || s.medianLatencyMs != null
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(WmSpacing.chip),
                        verticalAlignment = Alignment.Top,
                    ) {
                        s.lastDownloadMbps?.let { MetricChip(text = "↓ ${formatMbps(it)}") }
                        s.lastUploadMbps?.let { MetricChip(text = "↑ ${formatMbps(it)}") }
                        s.medianLatencyMs?.let { MetricChip(text = "${formatMs(it)} ms") }
                    }
                }
            }
            Spacer(modifier = Modifier.width(WmSpacing.chip))
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The badge appears only when a quality rating is present. UploadIndicator is
                // always called, but it may draw nothing.
                s.quality?.let { QualityBadge(it, s.isGeo) }
                UploadIndicator(entry.uploadState)
            }
        }
    }
}

/** One of the small inline metric chips under a history row. */
@Composable
private fun MetricChip(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
    )
}

/** Tinted quality-rating pill. */
@Composable
private fun QualityBadge(
    rating: QualityRating,
    isGeo: Boolean,
) {
    // One color serves both the text and, at 15% alpha, the pill background, so badge and tint
    // always match.
    val color = rating.displayColor()
    val label = rating.displayLabel(isGeo)
    Text(
        text = label,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = color,
        modifier =
            Modifier.clip(RoundedCornerShape(50))
                .background(color.copy(alpha = 0.15f))
                .padding(horizontal = WmSpacing.chip, vertical = WmSpacing.tight),
    )
}

/** Small inline upload status shown beneath the quality badge. */
@Composable
private fun UploadIndicator(state: UploadState) {
    // Only pending and on-device states show text, both at 9 sp in the secondary label color.
    when (state) {
        UploadState.PENDING ->
            Text(
                text = "↑ Pending",
                fontSize = 9.sp,
                color = WmColor.secondaryLabel,
            )
        UploadState.OPTED_OUT ->
            Text(
                text = "On device",
                fontSize = 9.sp,
                color = WmColor.secondaryLabel,
            )
        // No "Uploaded" badge — absence means uploaded.
        UploadState.UPLOADED -> {}
    }
}

/**
 * Builds a sample entry with fixed values. isGeo switches the download figure between 640.0 and
 * 28.0. The quality is stored as the enum's name string.
 */
internal fun previewEntry(
    id: String,
    quality: QualityRating,
    upload: UploadState,
    isGeo: Boolean = false,
    truncated: Boolean = false,
) = CaptureHistoryStore.Entry(
    summary =
        CaptureSummary(
            captureId = id,
            filename = "wifi_capture_$id.csv",
            startedAtEpochMs = 1_770_000_000_000L,
            durationSeconds = 300,
            mode = "Standard",
            location = "United 123 SFO–EWR",
            network = "United_Wifi",
            pingCount = 240,
            lossCount = 2,
            lastDownloadMbps = if (isGeo) 640.0 else 28.0,
            lastUploadMbps = 24.5,
            medianLatencyMs = 2.3,
            isGeo = isGeo,
            isTruncated = truncated,
            qualityRating = quality.name,
        ),
    uploadState = upload,
)

/**
 * All four samples are PENDING, so CaptureList emits the pending label with a count of 4 before
 * the rows. It also covers a truncated row and a geo row.
 */
@Preview(name = "History — Populated", showBackground = true)
@Composable
private fun HistoryPopulatedPreview() {
    WiFiMonitorTheme {
        val list =
            remember {
                listOf(
                    previewEntry("p1", QualityRating.GOOD, UploadState.PENDING),
                    previewEntry("p2", QualityRating.FAIR, UploadState.PENDING),
                    previewEntry("p3", QualityRating.IMPAIRED, UploadState.PENDING, truncated = true),
                    previewEntry("g1", QualityRating.GOOD, UploadState.PENDING, isGeo = true),
                )
            }
        HistoryContent(
            list = list,
            onBack = {},
            onOpenDetail = {},
            onDelete = {},
        )
    }
}

/**
 * An empty, non-null list takes the EmptyHistory branch rather than the blank loading state.
 */
@Preview(name = "History — Empty", showBackground = true)
@Composable
private fun HistoryEmptyPreview() {
    WiFiMonitorTheme {
        HistoryContent(
            list = emptyList(),
            onBack = {},
            onOpenDetail = {},
            onDelete = {},
        )
    }
}
