package com.belreno.android.ui

import androidx.compose.ui.graphics.Color
import com.belreno.android.model.QualityRating

/**
 * One tile of a [StatTileGrid]: [label], [value] and its [unit], an optional [rating] dot, an
 * optional [subtitle] at the end of the label row (in [subtitleColor], else the secondary label
 * color), and [breathing], which pulses the dot and the value.
 */
data class Tile(
    val label: String,
    val value: String,
    val unit: String,
    val rating: QualityRating? = null,
    val subtitle: String? = null,
    val subtitleColor: Color? = null,
    val breathing: Boolean = false,
)
