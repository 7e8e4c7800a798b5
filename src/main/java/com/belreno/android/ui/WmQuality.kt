package com.belreno.android.ui

import androidx.compose.ui.graphics.Color

/** One color per quality rating, from superior down to broken. */
object WmQuality {
    val superior = Color(0xFF64D2FF)
    val excellent = Color(0xFF63E6E2)
    val good = Color(0xFF30D158)
    val fair = Color(0xFFFFD60A)
    val impaired = Color(0xFFFF9F0A)
    val broken = Color(0xFFFF453A)
    /** Darker than [broken] so broken cells don't glare in the dense honeycomb. */
    val honeycombBroken = Color(0xFF9B2C24)
}
