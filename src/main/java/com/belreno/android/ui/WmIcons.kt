/*
 * Maps the app's own icon names onto Material icon glyphs, so screens share one object instead of
 * importing glyphs directly. Each entry is a plain val that is set once and holds no state.
 */
package com.belreno.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's icons, named by what they show; the glyphs come from the Material icon set. */
object WmIcons {
    /**
     * Outlined and filled glyphs are mixed and chosen per entry, so changing one entry's family
     * changes the look of only that icon.
     */
    val lightbulb: ImageVector = Icons.Outlined.Lightbulb
    val bubble: ImageVector = Icons.Outlined.ChatBubbleOutline
    val sparkles: ImageVector = Icons.Filled.AutoAwesome
    /**
     * The auto-mirrored variant flips in right-to-left layouts, unlike the other glyphs here.
     */
    val question: ImageVector = Icons.AutoMirrored.Outlined.HelpOutline
    val compass: ImageVector = Icons.Outlined.Explore
    val locationArrow: ImageVector = Icons.Filled.NearMe
    val clearCircle: ImageVector = Icons.Filled.Cancel
    val history: ImageVector = Icons.Filled.History
    val wifiOff: ImageVector = Icons.Filled.WifiOff
    /**
     * The name and the glyph differ: radiowaves shows the Material cell tower glyph.
     */
    val radiowaves: ImageVector = Icons.Filled.CellTower
    val pauseCircle: ImageVector = Icons.Outlined.PauseCircle
    val battery: ImageVector = Icons.Filled.BatteryFull
    val phone: ImageVector = Icons.Outlined.PhoneIphone
}
