/*
 * Renders a clear button that blanks the location text and calls onClearPrefill only when the
 * network text is already empty.
 */
package com.belreno.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class ClearLocationButton(private val location: MutableState<String>, private val network: MutableState<String>, private val onClearPrefill: () -> Unit) {
    /**
     * The click lambda is remembered, keyed on all three inputs.
     */
    @Composable operator fun invoke() { val onClick = remember(location, network, onClearPrefill) { { location.value = ""; if (network.value.isEmpty()) onClearPrefill() } }; ClearButton("Clear location", onClick) }
}
