package com.belreno.android.ui

/** One line of the [ActivityTicker]; [mono] marks a probe result rather than a placeholder. */
internal data class TickerDisplay(
    val text: String,
    val mono: Boolean,
)
