package com.belreno.android.ui

import androidx.compose.ui.unit.dp

/** Corner radii for banners, cards and note markers. */
object WmRadius {
    val banner = 10.dp
    val card = 12.dp
    val note = 6.dp
}
