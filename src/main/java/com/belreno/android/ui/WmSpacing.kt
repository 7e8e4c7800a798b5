package com.belreno.android.ui

import androidx.compose.ui.unit.dp

/** Spacing scale shared by the screens, from the gap inside a row up to the screen margin. */
object WmSpacing {
    val tight = 4.dp
    val chip = 8.dp
    val grid = 10.dp
    val card = 12.dp
    val section = 16.dp
    val sectionLarge = 20.dp
}
