/*
 * Shows a full-width, rounded banner that announces an app update from an UpdateOffer, with a
 * Download action and, for optional updates only, a dismiss action. The banner keeps no state of
 * its own: it recomposes from the offer it is given, and both callbacks are passed straight to the
 * buttons, so the caller decides what downloading or dismissing does. A preview renders an
 * optional offer.
 */
package com.belreno.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.belreno.android.model.UpdateOffer

/**
 * In-app update banner for an [UpdateOffer]. Offers a download button, and a dismiss button
 * unless the update is required.
 */
@Composable
fun UpdateBanner(offer: UpdateOffer, onDownload: () -> Unit, onDismiss: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = WmSpacing.sectionLarge, vertical = WmSpacing.grid),
        shape = RoundedCornerShape(WmRadius.banner),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(start = WmSpacing.grid),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A required offer shows its own message, or a generic prompt when message is null; an
            // optional offer always shows the version name and ignores message.
            val text = if (offer.required) {
                offer.message ?: "A newer version is required. Please update."
            } else {
                "Version ${offer.versionName} is available"
            }
            // weight(1f) gives the text the remaining row width, so the buttons stay pinned at the
            // end however long the message is.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = onDownload) { Text("Download") }
            // A required update gets no dismiss button, so this banner offers no way to close it.
            if (!offer.required) {
                IconButton(onClick = onDismiss) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Dismiss",
                        tint = MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                }
            }
        }
    }
}

@Preview(name = "Update Banner", showBackground = true, backgroundColor = 0xFF0B1220)
@Composable
private fun UpdateBannerPreview() {
    WiFiMonitorTheme {
        // required is false here, so the preview shows the version text and the dismiss button.
        UpdateBanner(
            offer = UpdateOffer(
                versionName = "1.0.1",
                latestBuild = 29,
                url = "https://downloads.example/app",
                message = null,
                required = false,
            ),
            onDownload = {},
            onDismiss = {},
        )
    }
}
