package com.belreno.android.ui

import androidx.compose.ui.graphics.Color

/**
 * bold defaults to true, so callers must pass false for regular text.
 */
private data class Sub(val text: String, val color: Color, val bold: Boolean = true)
