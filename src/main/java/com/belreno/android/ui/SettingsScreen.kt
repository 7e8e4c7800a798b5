/*
 * Renders the settings page as a stateless form. Each control shows the value passed in and
 * reports edits through its matching callback, so the caller owns every setting and must pass the
 * new value back before a control changes. SettingSwitch gives the three boolean options one
 * shared row layout. Both BackHeader and the BackHandler route leaving through onClose.
 */
package com.belreno.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.tooling.preview.Preview
import com.belreno.android.model.PrivacyMode

/**
 * Settings: the privacy mode, auto-upload, the two auto-stops and the app version. Each change
 * goes straight to its callback; [onClose] (the back chevron or system back) leaves.
 */
@Composable
fun SettingsScreen(
    privacy: PrivacyMode,
    onPrivacyChange: (PrivacyMode) -> Unit,
    autoUpload: Boolean,
    onAutoUploadChange: (Boolean) -> Unit,
    autoStop24h: Boolean,
    onAutoStop24hChange: (Boolean) -> Unit,
    autoStopOnNetworkChange: Boolean,
    onAutoStopOnNetworkChangeChange: (Boolean) -> Unit,
    versionName: String,
    versionCode: String,
    onClose: () -> Unit,
) {
    // Settings covers the whole screen, so system back closes it like the header does.
    BackHandler(onBack = onClose)
    // Scrolling comes before padding, so the padding sits inside the scrolled content and moves
    // with it, and the column fills the screen even when the list is short.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(WmSpacing.sectionLarge),
        verticalArrangement = Arrangement.spacedBy(WmSpacing.section),
    ) {
        BackHeader("Settings", onClose)

        SectionLabel("Network details in uploads")
        PrivacySelector(privacy, onPrivacyChange)

        SectionLabel("Uploads")
        SettingSwitch("Upload captures automatically", autoUpload, onAutoUploadChange)

        SectionLabel("Auto-stop")
        SettingSwitch("Stop after 24 hours", autoStop24h, onAutoStop24hChange)
        SettingSwitch("Stop when the network changes", autoStopOnNetworkChange, onAutoStopOnNetworkChangeChange)

        // Both version strings appear as given, so "0.1.25" and "28" become "Version 0.1.25 (28)".
        Text(
            text = "Version $versionName ($versionCode)",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** A labelled switch; the whole row toggles it. */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Because toggleable covers the whole row, a tap anywhere on it passes the opposite of checked
    // to onCheckedChange, so a checked row reports false. Role.Switch lets accessibility services
    // announce the row as a switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted label takes all the leftover width, which pushes the switch to the trailing
        // edge.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        // The row handles the toggle, so the switch itself takes no clicks.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = WmQuality.good),
        )
    }
}

/**
 * showSystemUi frames the preview in a device with its status and navigation bars.
 */
@Preview(showSystemUi = true)
@Composable
private fun SettingsScreenPreview() = WiFiMonitorTheme {
    // The arguments follow the parameter order: privacy is INCLUDE, auto-upload is on, the 24-hour
    // stop is on, the network-change stop is off, and the version pair comes last. Every callback
    // is a no-op, so toggles in the preview never change.
    SettingsScreen(PrivacyMode.INCLUDE, {}, true, {}, true, {}, false, {}, "0.1.25", "28", {})
}
