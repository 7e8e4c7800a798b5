package com.belreno.android.ui

import androidx.compose.runtime.Composable

/** Normal or Heavy sampling for a continuous capture; [onChange] gets true for Heavy. */
@Composable
fun IntensitySegmentedControl(heavy: Boolean, onChange: (Boolean) -> Unit) {
    IosSegmentedControl(listOf(false, true), heavy, onChange) { if (it) "Heavy" else "Normal" }
}
