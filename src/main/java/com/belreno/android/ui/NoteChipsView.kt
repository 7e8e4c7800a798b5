package com.belreno.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belreno.android.CapturedNote

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.delay

/*
 * Tappable note-chip bar.
 *
 * The chip set is context-aware:
 *   - Inside a flight: flight-phase chips + universal feeling chips
 *   - On the ground:  feeling chips only
 *
 * Tapping a chip calls onLogNote with the chip's full note text.
 */

// ---------------------------------------------------------------------------
// Chip definitions
// ---------------------------------------------------------------------------

/**
 * There are only two contexts, so a when over this enum must handle both.
 */
private enum class ChipContext { FLIGHT, UNIVERSAL }

/**
 * A note chip: its emoji, label, the note text it adds, and the
 * [ChipContext] it belongs to.
 */
private data class NoteChipDef(
    val emoji: String,
    /** Short display label shown on the chip itself. */
    val label: String,
    /** Full note text passed to onLogNote when the chip is tapped. */
    val noteText: String,
    val context: ChipContext,
)

/**
 * The display order within each row follows this list, because the filters below keep list order.
 */
private val chipDefs = listOf(
    // Flight-specific
    NoteChipDef("🚕", "Taxi",    "Taxi",            ChipContext.FLIGHT),
    NoteChipDef("🛫", "Takeoff", "Takeoff",          ChipContext.FLIGHT),
    NoteChipDef("☁️", "Cruise",  "Cruise",            ChipContext.FLIGHT),
    NoteChipDef("🛬", "Descent", "Descent",           ChipContext.FLIGHT),
    NoteChipDef("🚪", "Gate",    "Gate",              ChipContext.FLIGHT),
    // Universal "how does it feel?" chips — available in both contexts
    NoteChipDef("😬", "Broken",  "Feels broken",      ChipContext.UNIVERSAL),
    NoteChipDef("🐌", "Slow",    "Feels slow",        ChipContext.UNIVERSAL),
    NoteChipDef("🚀", "Fast",    "Feels fast",        ChipContext.UNIVERSAL),
)

/**
 * An Int argument is a percentage, so 50% on every corner gives each chip fully rounded ends
 * whatever its width.
 */
private val CHIP_SHAPE = RoundedCornerShape(50)

// ---------------------------------------------------------------------------
// Composable
// ---------------------------------------------------------------------------

/**
 * Tappable note-chip bar.
 *
 * @param inFlight true while a flight is active (shows flight chips + feeling chips);
 *                 false on the ground (shows only feeling chips)
 * @param notes    the captured notes — rendered as small read-only markers
 *                 directly below the chips so the user can see what has already been
 *                 logged without cluttering the chip bar itself
 * @param onLogNote called with the full note text when the user taps a chip
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NoteChips(
    inFlight: Boolean,
    notes: List<CapturedNote>,
    onLogNote: (String) -> Unit,
) {
    // Determine which sections to show. Flights show two sections (phase + feeling);
    // ground shows only the feeling section. Each section is rendered as its own FlowRow.
    val pages = remember(inFlight) {
        // This list is rebuilt only when inFlight changes. When in flight, the flight-phase row
        // comes first and the feeling row second.
        buildList {
            if (inFlight) add(chipDefs.filter { it.context == ChipContext.FLIGHT })
            add(chipDefs.filter { it.context == ChipContext.UNIVERSAL })
        }
    }

    /**
     * The highlight is keyed by note text, so it assumes no two chips share the same noteText.
     */
    var tappedNote by remember { mutableStateOf<String?>(null) }

    // Clear the highlight after a brief delay.
    LaunchedEffect(tappedNote) {
        if (tappedNote != null) {
            delay(500)
            tappedNote = null
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(WmSpacing.tight),
        horizontalAlignment = Alignment.Start,
    ) {
        pages.forEach { pageChips ->
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(WmSpacing.tight),
                verticalArrangement   = Arrangement.spacedBy(WmSpacing.tight),
            ) {
                pageChips.forEach { def ->
                    val isHighlighted = tappedNote == def.noteText
                    // The clip comes before the background and click handling so that the fill and
                    // ripple follow the pill shape. Clickable comes before padding so that the
                    // padded area is also tappable.
                    Box(
                        modifier = Modifier
                            .clip(CHIP_SHAPE)
                            .background(
                                if (isHighlighted) WmColor.accent.copy(alpha = 0.15f)
                                else WmColor.surface,
                            )
                            .border(
                                width = 1.dp,
                                color = if (isHighlighted) WmColor.accent
                                        else WmColor.secondaryLabel.copy(alpha = 0.3f),
                                shape = CHIP_SHAPE,
                            )
                            .clickable {
                                // The highlight is set even when onLogNote does nothing, as in the
                                // previews.
                                tappedNote = def.noteText
                                onLogNote(def.noteText)
                            }
                            .padding(
                                horizontal = WmSpacing.card,
                                vertical   = WmSpacing.tight,
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = "${def.emoji} ${def.label}",
                            color = if (isHighlighted) WmColor.accent else WmColor.secondaryLabel,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }

        // Show the most recent captured notes (at most 4, newest first)
        // as compact read-only markers.
        if (notes.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(WmSpacing.tight),
                verticalAlignment = Alignment.Top,
            ) {
                // This assumes notes are stored oldest first. With notes a, b, c, d, e, the
                // markers show e, d, c, b.
                notes.takeLast(4).reversed().forEach { note ->
                    Text(
                        text = "${formatNoteTime(note.epochMs)} ${note.text}",
                        modifier = Modifier
                            .clip(RoundedCornerShape(WmRadius.note))
                            .background(WmColor.onBackground.copy(alpha = 0.04f))
                            .padding(horizontal = WmSpacing.tight, vertical = 2.dp),
                        color = WmColor.secondaryLabel.copy(alpha = 0.6f),
                        fontSize = 10.sp,
                    )
                }
            }
        }
    }
}

/** Format an epoch-millisecond timestamp as HH:MM in the device's local timezone. */
private fun formatNoteTime(epochMs: Long): String {
    val zdt = Instant.ofEpochMilli(epochMs)
        .atZone(ZoneId.systemDefault())
    // The hour runs from 0 to 23 and is zero-padded, so 9:05 in local time shows as "09:05". The
    // zone is read on every call, so the text follows any device zone change on the next
    // recomposition.
    return "%02d:%02d".format(zdt.hour, zdt.minute)
}

// ---------------------------------------------------------------------------
// Previews
// ---------------------------------------------------------------------------

@Preview
@Composable
private fun NoteChipsFlightPreview() {
    // The sample notes are relative to now, at 2 minutes and 30 seconds ago, so the markers show
    // recent local times.
    val now = System.currentTimeMillis()
    WiFiMonitorTheme {
        NoteChips(
            inFlight = true,
            notes = listOf(
                CapturedNote("Takeoff", now - 120_000),
                CapturedNote("Feels slow", now - 30_000),
            ),
            onLogNote = {},
        )
    }
}

@Preview
@Composable
private fun NoteChipsGroundPreview() {
    WiFiMonitorTheme {
        // An empty notes list shows only the feeling row, with no marker row beneath it.
        NoteChips(inFlight = false, notes = emptyList(), onLogNote = {})
    }
}
