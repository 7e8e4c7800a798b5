/*
 * Supplies the small group heading that SettingsScreen places above each block of settings.
 */
package com.belreno.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Small secondary heading above a group of fields. */
@Composable
fun SectionLabel(text: String) {
    // The onSurfaceVariant colour, which WiFiMonitorTheme maps to the secondary label colour, and
    // the SemiBold weight set the heading apart from the bodyLarge rows below it.
    Text(
        text = text,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
