package com.belreno.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.belreno.android.model.PrivacyMode

// Segmented privacy mode picker with a line describing the selected mode.
@Composable
fun PrivacySelector(
    privacy: PrivacyMode,
    onPrivacyChange: (PrivacyMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(WmSpacing.tight)) {
        // Segments come from PrivacyMode.entries, so their order follows the enum declaration and
        // any new mode gets a segment.
        IosSegmentedControl(PrivacyMode.entries, privacy, onPrivacyChange) { it.label() }
        // The description always tracks the currently selected mode.
        Text(
            text = privacy.description(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Preview(name = "Privacy selector", showBackground = true)
@Composable
private fun PrivacySelectorPreview() = WiFiMonitorTheme {
    // The no-op callback keeps the preview fixed on HASH whatever is tapped.
    PrivacySelector(PrivacyMode.HASH, {})
}
