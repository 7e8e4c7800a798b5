package com.belreno.android.ui

import androidx.compose.ui.text.font.FontFamily

/** Type tokens beyond the Material typography. */
object WmType {
    /** Fixed-width figures for timers, values and ticker lines. */
    val mono = FontFamily.Monospace
}
