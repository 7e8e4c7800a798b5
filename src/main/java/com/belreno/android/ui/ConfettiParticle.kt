/*
 * Holds one confetti piece's fixed direction, travel distance, size, shape, color and speed.
 */
package com.belreno.android.ui

import androidx.compose.ui.graphics.Color

internal class ConfettiParticle(
    val angle: Float,
    val distanceDp: Float,
    val sizeDp: Float,
    val isCircle: Boolean,
    val color: Color,
    val speed: Float,
)
