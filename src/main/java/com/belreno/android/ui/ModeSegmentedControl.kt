package com.belreno.android.ui

import androidx.compose.runtime.Composable
import com.belreno.android.model.CaptureMode

/** Picks the capture mode, one segment per [CaptureMode] under its short label. */
@Composable
fun ModeSegmentedControl(selected: CaptureMode, onSelect: (CaptureMode) -> Unit) {
    IosSegmentedControl(CaptureMode.entries, selected, onSelect) { it.shortLabel }
}
