/*
 * Keeps Compose preview content for HoneycombView in reassignable fields. honeycombOnBackground
 * places honeycomb in a Surface with the app background colour, reading it through getHoneycomb at
 * composition, so reassigning honeycomb changes both previews.
 */
package com.belreno.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object HoneycombPreviewContent {
    /**
     * Passes 300L and section spacing as padding.
     */
    @JvmField
    var honeycomb: @Composable () -> Unit = {
        HoneycombView(300L, Modifier.padding(WmSpacing.section))
    }

    /**
     * Draws honeycomb on the app background colour.
     */
    @JvmField
    var honeycombOnBackground: @Composable () -> Unit = {
        Surface(color = WmColor.background, content = HoneycombPreviewContent.getHoneycomb())
    }

    internal fun getHoneycomb(): @Composable () -> Unit {
        return HoneycombPreviewContent.honeycomb
    }

    internal fun getHoneycombOnBackground(): @Composable () -> Unit {
        return HoneycombPreviewContent.honeycombOnBackground
    }
}
