/*
 * Shared colour palette where blue, orange and muted reuse WmColor entries and the rest are fixed
 * ARGB literals.
 */
package com.belreno.android.ui

import androidx.compose.ui.graphics.Color

internal object StripColor { val blue = WmColor.accent; val green = Color(0xFF30D158); val orange = WmColor.warning; val line = Color(0xFF3A3A3C); val muted = WmColor.secondaryLabel; val text = Color(0xFFF2F2F7); val pendingIcon = Color(0xFF555555) }
