/*
 * Holds fixed ARGB colors for the monitoring UI in one shared object, so every screen reads the
 * same values by name.
 */
package com.belreno.android.ui

import androidx.compose.ui.graphics.Color

/** Color palette for the monitoring UI. */
object WmColor {
    val accent = Color(0xFF0A84FF)
    val background = Color(0xFF000000)
    val surface = Color(0xFF1C1C1E)
    val onBackground = Color(0xFFFFFFFF)
    val secondaryLabel = Color(0xFF8E8E93)
    val warning = Color(0xFFFF9F0A)
    val segmentTrack = Color(0xFF2C2C2E)
    val segmentSelected = Color(0xFF636366)
}
