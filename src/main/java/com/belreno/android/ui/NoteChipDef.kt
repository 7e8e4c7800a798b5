package com.belreno.android.ui

/**
 * A note chip: its emoji, label, the note text it adds, and the
 * [ChipContext] it belongs to.
 */
private data class NoteChipDef(
    val emoji:    String,
    val label:    String,
    val noteText: String,
    val context:  ChipContext,
)
