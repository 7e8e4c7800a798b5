/*
 * Provides the shared header row that SettingsScreen puts at the top of its column; the chevron
 * only reports the tap through onBack and does no navigation itself.
 */
package com.belreno.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

/** Title row of a pushed screen: a back chevron calling [onBack], then [title]. */
@Composable
fun BackHeader(title: String, onBack: () -> Unit) {
    // The row fills the width so a long title can run to the edge before it is ellipsized, and
    // vertical centring keeps the chevron level with the title text.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(WmSpacing.tight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            // The AutoMirrored icon flips in right-to-left layouts, and the "Back" description
            // gives screen readers a label for an icon that has no text.
            Icon(Icons.AutoMirrored.Filled.ArrowBackIos, contentDescription = "Back", tint = WmColor.accent)
        }
        // One line with ellipsis keeps a long title from wrapping the header onto a second line.
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
