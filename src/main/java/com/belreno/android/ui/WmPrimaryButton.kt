/*
 * Draws a full-width Material 3 button in the accent color. Callers pass only a label, a click
 * handler, an enabled flag and an optional glyph, and the layout and colors are fixed here.
 */
package com.belreno.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The screen's main action: a full-width accent button with [label] and an optional [icon]. */
@Composable
fun WmPrimaryButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    // No modifier parameter is exposed, so the button always fills its parent's width and is at
    // least 52 dp tall.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = WmColor.accent,
            contentColor = WmColor.onBackground,
        ),
    ) {
        icon?.let {
            // The glyph has no content description, so accessibility services rely on the label
            // text. It sits before the label with a chip-sized gap.
            Icon(it, contentDescription = null, modifier = Modifier.padding(end = WmSpacing.chip).size(18.dp))
        }
        Text(label, fontWeight = FontWeight.SemiBold)
    }
}
