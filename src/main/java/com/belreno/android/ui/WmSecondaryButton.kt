/*
 * Draws a filled tonal button with accent content on the surface color, a lower-emphasis
 * counterpart to the primary button. Unlike that button, it takes a modifier and sets no width, so
 * the caller decides its size.
 */
package com.belreno.android.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** A quieter action: [label] and an optional [icon] in accent on the surface color. */
@Composable
fun WmSecondaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    // The caller's modifier is extended rather than replaced, so the 44 dp minimum height applies
    // on top of whatever the caller passes.
    FilledTonalButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 44.dp),
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = WmColor.surface,
            contentColor = WmColor.accent,
        ),
    ) {
        icon?.let {
            // The 16 dp glyph and tight gap are smaller than the primary button's 18 dp glyph and
            // chip gap.
            Icon(it, contentDescription = null, modifier = Modifier.padding(end = WmSpacing.tight).size(16.dp))
        }
        Text(label)
    }
}
