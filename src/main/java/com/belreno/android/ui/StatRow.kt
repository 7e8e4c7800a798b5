package com.belreno.android.ui

/**
 * value may be null; wholeNumber stays false unless a caller sets it.
 */
private data class StatRow(val label: String, val value: Double?, val unit: String, val wholeNumber: Boolean = false)
