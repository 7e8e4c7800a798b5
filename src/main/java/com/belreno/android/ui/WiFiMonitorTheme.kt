package com.belreno.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** Dark scheme built from the fixed [WmColor] palette, so Material parts match the Wm tokens. */
private val WmColorScheme = darkColorScheme(
    primary = WmColor.accent,
    onPrimary = WmColor.onBackground,
    // The update banner sits on secondaryContainer.
    secondaryContainer = WmColor.surface,
    onSecondaryContainer = WmColor.onBackground,
    // Stop and an overrun timer read in the same red as a broken rating.
    error = WmQuality.broken,
    onError = WmColor.onBackground,
    background = WmColor.background,
    onBackground = WmColor.onBackground,
    surface = WmColor.background,
    onSurface = WmColor.onBackground,
    surfaceVariant = WmColor.surface,
    onSurfaceVariant = WmColor.secondaryLabel,
    // Cards fill with surfaceContainerHighest.
    surfaceContainerHighest = WmColor.surface,
)

/** The app theme: always dark, on the [WmColor] palette. */
@Composable
fun WiFiMonitorTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = WmColorScheme, content = content)
}
