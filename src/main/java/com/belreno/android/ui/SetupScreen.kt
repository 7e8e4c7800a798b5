/*
 * Renders the capture setup form and turns it into a CaptureConfig handed to onStartTest. Location
 * and network text live in saveable state, seeded once from readLastUsed, then changed by typing,
 * suggestions, the current SSID or a resolved geocode. Start runs the suspend preflight check in a
 * coroutine, then either starts directly or sets the single `dialog` state. PreflightDialogs
 * renders that state, and its callbacks route back through confirmStart, so a heavy run over
 * cellular is confirmed on every path. Battery and power readings come from the sticky battery
 * broadcast and only add banners; they never block a start.
 */
package com.belreno.android.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.belreno.android.R
import com.belreno.android.data.ConnectivityDecision
import com.belreno.android.data.LocationResolveState
import com.belreno.android.model.CaptureConfig
import com.belreno.android.model.CaptureMode
import com.belreno.android.model.PowerState
import com.belreno.android.model.PrivacyMode
import com.belreno.android.model.SuggestionMerger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Appended after recentLocations before distinct(), so an entry present in both lists keeps its
 * recent position and appears once.
 */
private val SEED_LOCATIONS = listOf(
    "Encinitas, CA",
    "JFK",
    "DAL 709 JFK-SAN",
    "DAL 367 SAN-JFK",
    "Corporate Office",
    "Office, Building 2",
    "Best Western, Victoria BC",
)

/**
 * Shown under the intensity control only while Continuous mode has Heavy on.
 */
private const val HEAVY_CAPTION =
    "Heavy: 20 speed tests an hour instead of 14 — finer detail over a long flight."
/**
 * Body text shared by the choose-Heavy and start-Heavy dialogs in PreflightDialogs.
 */
private const val HEAVY_CELLULAR_COPY =
    "On cellular, Heavy uses about 3.5 GB an hour (up to ~5.5 GB on fast 5G) and returns to Normal after 6 hours. Normal uses about 2.5 GB an hour."
/**
 * Shown only while continuousOnCellular is true, whatever the intensity.
 */
private const val NORMAL_CELLULAR_NOTE = "On cellular, Normal uses about 2.5 GB an hour."

/**
 * The capture setup screen: mode, location and network fields, battery warnings, and the
 * preflight dialogs raised before a capture starts.
 */
@Composable
fun SetupScreen(
    locationGranted: Boolean = false,
    geocodeState: LocationResolveState = LocationResolveState.Idle,
    onRequestLocationPermission: () -> Unit = {},
    currentSsid: () -> String? = { null },
    privacyMode: PrivacyMode = PrivacyMode.INCLUDE,
    heavyMode: Boolean = false,
    onHeavyModeChange: (Boolean) -> Unit = {},
    isOnCellular: () -> Boolean = { false },
    isHeavyOnCellular: () -> Boolean = { false },
    recentLocations: List<String> = emptyList(),
    recentNetworks: List<String> = emptyList(),
    popularNetworks: List<String> = emptyList(),
    readLastUsed: () -> Pair<String, String>? = { null },
    onClearPrefill: () -> Unit = {},
    preflight: suspend () -> ConnectivityDecision = { ConnectivityDecision.PROCEED },
    onOpenAbout: () -> Unit = {},
    onOpenHistory: () -> Unit = {},
    onStartTest: (CaptureConfig) -> Unit = {},
) {
    // Used off the composition path for the battery reads and the browser launch.
    val context = LocalContext.current
    // Tied to this composable, so a running preflight is cancelled once the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Read once per composition lifetime; the saveable fields below use it only as their initial
    // value, so after recreation the saved text wins over a fresh read.
    val restored = remember { readLastUsed() }
    // Mode and the two text fields survive recreation; the focus, verifying and dialog flags below
    // use plain remember and reset to their initial values.
    var selectedMode by rememberSaveable { mutableStateOf(CaptureMode.STANDARD) }
    var location by rememberSaveable { mutableStateOf(restored?.first ?: "") }
    var network by rememberSaveable { mutableStateOf(restored?.second ?: "") }
    var locationFocused by remember { mutableStateOf(false) }
    var networkFocused by remember { mutableStateOf(false) }
    var isVerifying by remember { mutableStateOf(false) }
    // At most one dialog at a time; null means none is shown. Each dialog action clears it before
    // acting.
    var dialog by remember { mutableStateOf<PreflightDialog?>(null) }

    // Runs on first composition and again each time the grant flips. The SSID fills the network
    // only when the field is blank, so restored or typed text is kept; a null SSID leaves it
    // unchanged.
    LaunchedEffect(locationGranted) {
        if (locationGranted && network.isBlank()) {
            currentSsid()?.let { network = it }
        }
    }

    // A resolved location replaces the typed value.
    LaunchedEffect(geocodeState) {
        (geocodeState as? LocationResolveState.Resolved)?.let { location = it.name }
    }

    // Recent locations plus the seed list, de-duplicated, without blanks or the current entry.
    val locationSuggestions = remember(location, recentLocations) {
        // Recent entries come before seeds, so for recents ["JFK"] and location "" the candidate
        // list starts "JFK", "Encinitas, CA", and the seed "JFK" is dropped as a duplicate.
        SuggestionMerger.merge(
            (recentLocations + SEED_LOCATIONS).distinct().filter { it.isNotBlank() && it != location },
            emptyList(),
            location,
        )
    }

    // Recent and popular networks, without the current entry.
    val networkSuggestions = remember(network, recentNetworks, popularNetworks) {
        // Recent and popular lists are passed separately, and each loses only an exact match of
        // the typed network.
        SuggestionMerger.merge(
            recentNetworks.filter { it != network },
            popularNetworks.filter { it != network },
            network,
        )
    }

    // The Normal cellular data note applies only to a continuous capture over cellular.
    val continuousOnCellular = remember(selectedMode) {
        // Keyed only on selectedMode, so isOnCellular() is sampled when the mode changes and not
        // on later network changes.
        selectedMode == CaptureMode.CONTINUOUS && isOnCellular()
    }

    // Whitespace-only fields become null, e.g. "  " → null. heavy is passed as the toggle
    // stands, for every mode.
    fun buildConfig(): CaptureConfig = CaptureConfig(
        mode = selectedMode,
        location = location.trim().ifEmpty { null },
        network = network.trim().ifEmpty { null },
        privacy = privacyMode,
        heavy = heavyMode,
    )

    // A heavy run over cellular gets a confirmation before it starts.
    fun confirmStart(configure: () -> CaptureConfig) {
        // The lambda is called here rather than by the caller, so the config reflects the fields
        // at the moment of the decision.
        val config = configure()
        if (config.isHeavy && (config.useCellular || isHeavyOnCellular())) {
            // Holds the config in the dialog so onConfirmHeavy can start exactly this run after
            // confirmation.
            dialog = PreflightDialog.HEAVY_START(config)
        } else {
            // Non-heavy configs, and heavy ones off cellular, start with no prompt.
            onStartTest(config)
        }
    }

    // Called only from the Start button, which is disabled while verifying; the flag check also
    // stops a second tap from launching a second preflight.
    fun startTest() {
        // Re-entry guard: while a check is in flight, further calls return at once.
        if (isVerifying) return
        isVerifying = true
        scope.launch {
            // A failing preflight counts as PROCEED, so a check error never blocks starting. A
            // cancelled check (Setup left for History or Settings) is rethrown, so it starts nothing.
            val decision = runCatching { preflight() }.getOrElse {
                if (it is CancellationException) throw it
                ConnectivityDecision.PROCEED
            }
            // Cleared before any dialog or start, so the button label and enabled state go back to
            // normal as soon as a decision is known.
            isVerifying = false
            when (decision) {
                // The config is built after preflight() returns, so it picks up any edits made
                // while verifying. Passing it through confirmStart keeps the heavy-over-cellular
                // check on this path.
                ConnectivityDecision.PROCEED -> confirmStart { buildConfig() }
                // No start here; the run waits for the cellular dialog, which adds useCellular
                // through onRunCellular.
                ConnectivityDecision.CELLULAR -> dialog = PreflightDialog.CELLULAR
                // Every decision other than PROCEED, CELLULAR and CAPTIVE_PORTAL falls to the
                // no-internet dialog.
                ConnectivityDecision.CAPTIVE_PORTAL -> dialog = PreflightDialog.CAPTIVE
                else -> dialog = PreflightDialog.NO_INTERNET
            }
        }
    }

    // The whole form scrolls, so banners and the dropdowns can grow it past the screen height.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(WmSpacing.sectionLarge),
        verticalArrangement = Arrangement.spacedBy(WmSpacing.section),
    ) {
        // Title row: the app name on the left, History and About icons on the right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.app_name),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // A weighted spacer takes the free width and pushes both icon buttons to the trailing
            // edge.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onOpenHistory) {
                Icon(Icons.Filled.History, contentDescription = "History")
            }
            IconButton(onClick = onOpenAbout) {
                Icon(Icons.Filled.Info, contentDescription = "About")
            }
        }

        // Switching mode also re-keys continuousOnCellular, the battery reading and the unplugged
        // check below.
        ModeSegmentedControl(selectedMode, { selectedMode = it })
        // Each mode shows its own description line under the selector.
        HintText(selectedMode.modeDescription, centered = true)

        // Intensity (Normal or Heavy) is offered only in Continuous mode, but heavyMode itself is
        // not reset when leaving it.
        if (selectedMode == CaptureMode.CONTINUOUS) {
            // The callback receives the requested state; the current heavyMode is passed in for
            // display.
            IntensitySegmentedControl(heavyMode, { wantHeavy ->
                // Switching to Heavy over cellular asks first; otherwise the toggle applies directly.
                if (wantHeavy && !heavyMode && isHeavyOnCellular()) {
                    // The toggle is not changed yet; onConfirmHeavy applies it only if the user
                    // confirms.
                    dialog = PreflightDialog.HEAVY_CHOOSE
                } else {
                    // Going from Heavy back to Normal, or to Heavy off cellular, applies without
                    // asking.
                    onHeavyModeChange(wantHeavy)
                }
            })
            // The caption follows heavyMode as the parent passes it back, not the tapped value.
            if (heavyMode) {
                HintText(HEAVY_CAPTION, centered = true)
            }
            // Depends on the remembered continuousOnCellular, which is already false outside
            // Continuous mode.
            if (continuousOnCellular) {
                HintText(NORMAL_CELLULAR_NOTE, centered = true)
            }
        }

        // Location field with the use-my-location button.
        SectionLabel("Location")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field is weighted so the location button keeps its size and the field takes the
            // rest of the row.
            OutlinedTextField(
                value = location,
                onValueChange = { location = it },
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { locationFocused = it.isFocused },
                placeholder = { FieldPlaceholder("Location") },
                trailingIcon = if (location.isNotEmpty()) {
                    {
                        // Shown only while the field has text; a null trailingIcon removes the
                        // button slot entirely.
                        ClearButton("Clear location") {
                            // Clearing location only ever touches this field; the typed network is
                            // kept.
                            location = ""
                            // The prefill is cleared only when both fields are now empty, e.g.
                            // location cleared while network is "" calls onClearPrefill, but not
                            // while network holds a value.
                            if (network.isEmpty()) onClearPrefill()
                        }
                    }
                } else {
                    null
                },
                singleLine = true,
            )
            // While a location request is pending, the button is disabled and shows a spinner in
            // place of the arrow icon.
            val requesting = geocodeState is LocationResolveState.Requesting
            // The click only asks the caller; the result arrives later as a new geocodeState.
            IconButton(onClick = onRequestLocationPermission, enabled = !requesting) {
                if (requesting) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Icon(WmIcons.locationArrow, contentDescription = "Use my location", tint = WmColor.accent)
                }
            }
        }
        // Denied and Failed each add a hint; Idle, Requesting and Resolved add nothing.
        if (geocodeState is LocationResolveState.Denied) {
            HintText("Location access denied — enable it in Settings.")
        } else if (geocodeState is LocationResolveState.Failed) {
            HintText("Couldn't get your location — type it instead.")
        }
        // The location dropdown needs both focus and text; with an empty location no suggestions
        // show.
        if (locationFocused && location.isNotEmpty()) {
            if (locationSuggestions.isNotEmpty()) {
                // Picking a value replaces the whole field text.
                SuggestionDropdown(locationSuggestions) { location = it }
            }
        }

        // Network field; clearing it with an empty location also clears the prefill.
        SectionLabel("Network")
        // Unlike location, the network field has no side button, so it fills the width directly.
        OutlinedTextField(
            value = network,
            onValueChange = { network = it },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { networkFocused = it.isFocused },
            placeholder = { FieldPlaceholder("Network") },
            trailingIcon = if (network.isNotEmpty()) {
                {
                    // Mirrors the location clear button: the prefill is cleared only when both
                    // fields end up empty.
                    ClearButton("Clear network") {
                        network = ""
                        if (location.isEmpty()) onClearPrefill()
                    }
                }
            } else {
                null
            },
            singleLine = true,
        )
        // Capsules while the field is focused and empty; a dropdown once it holds text.
        if (networkFocused && network.isEmpty()) {
            // Capsules need focus and an empty field, so they disappear as soon as one is picked
            // or the user types.
            if (networkSuggestions.isNotEmpty()) {
                SuggestionCapsules(networkSuggestions) { network = it }
            }
        } else if (network.isNotEmpty() && networkSuggestions.isNotEmpty()) {
            // Unlike the location dropdown, this branch does not require focus, so it stays
            // visible with text even after the field loses focus.
            SuggestionDropdown(networkSuggestions) { network = it }
        }

        // Battery guidance: Continuous always warns; Extended and Continuous warn below 30%.
        val battery = remember(selectedMode) { batteryPercent(context) }
        if (selectedMode == CaptureMode.CONTINUOUS) {
            // Shown in Continuous mode whatever the battery level or power state.
            WarningBanner(
                "Continuous capture keeps the screen active. Mind your battery — stop anytime.",
                MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Heavy on battery is allowed, only nudged toward plugging in.
        val unplugged = remember(selectedMode, heavyMode) { isUnplugged(context) }
        // Needs all three: Continuous mode, Heavy on, and a reading that the device is on battery.
        if (
            selectedMode == CaptureMode.CONTINUOUS && heavyMode && unplugged
        ) {
            WarningBanner(
                "Heavy works best plugged in — it runs the radio harder.",
                MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Standard mode never shows a low-battery banner.
        if (selectedMode == CaptureMode.EXTENDED || selectedMode == CaptureMode.CONTINUOUS) {
            // The range excludes -1, so an unreadable battery shows nothing; 30% and above is not
            // warned.
            if (battery in 0..29) {
                // At 25% in Extended the banner reads "Battery at 25% — extended captures use
                // 15–25%"; in Continuous it reads just "Battery at 25%".
                val note =
                    if (selectedMode == CaptureMode.CONTINUOUS) {
                        ""
                    } else {
                        " — extended captures use 15–25%"
                    }
                WarningBanner("Battery at $battery%$note", WmQuality.fair)
            }
        }

        Spacer(Modifier.size(WmSpacing.chip))
        // The label switches for the whole preflight wait, from the click until decision arrives.
        val buttonLabel = if (isVerifying) "Verifying internet connection…" else "Start Test"
        // One non-blank field is enough; whitespace-only text counts as empty, matching
        // buildConfig turning it into null.
        val hasInput = location.isNotBlank() || network.isNotBlank()
        // Disabled while verifying as well as without input, so startTest is not re-entered from
        // here.
        WmPrimaryButton(buttonLabel, { startTest() }, enabled = hasInput && !isVerifying)
        if (!hasInput) {
            HintText("Fill in a location or network name to start", centered = true)
        }
    }
    // Whatever `dialog` holds decides which dialog is shown; every action below clears it before
    // acting.
    PreflightDialogs(
        dialog = dialog,
        onDismiss = { dialog = null },
        onCaptureAnyway = {
            dialog = null
            confirmStart { buildConfig() }
        },
        onRunCellular = {
            dialog = null
            confirmStart { buildConfig().copy(useCellular = true) }
        },
        onConfirmHeavy = {
            val choice = dialog
            dialog = null
            when (choice) {
                is PreflightDialog.HEAVY_START -> onStartTest(choice.config)
                // Only now is Heavy applied, after the user confirms the choose-Heavy dialog
                // raised by the intensity control.
                PreflightDialog.HEAVY_CHOOSE -> onHeavyModeChange(true)
                else -> Unit
            }
        },
        onOpenBrowser = {
            runCatching {
                // FLAG_ACTIVITY_NEW_TASK lets the view intent start from a non-activity context;
                // runCatching swallows a failure such as no app handling it.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("http://captive.apple.com"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        },
        cellularEstimate = selectedMode.cellularEstimate(heavyMode),
    )
}

/**
 * Every preflight and heavy-mode dialog the setup screen raises.
 */
@Composable
private fun PreflightDialogs(
    dialog: PreflightDialog?,
    onDismiss: () -> Unit,
    onCaptureAnyway: () -> Unit,
    onRunCellular: () -> Unit,
    onConfirmHeavy: () -> Unit,
    onOpenBrowser: () -> Unit,
    cellularEstimate: String = CaptureMode.STANDARD.cellularEstimate,
) {
    // Picks one dialog per state; null renders nothing.
    when (dialog) {
        PreflightDialog.NO_INTERNET -> {
            // Confirm calls onCaptureAnyway, which still passes through confirmStart and its
            // heavy-over-cellular check.
            AlertDialog(
                onDismissRequest = onDismiss,
                title = { Text("No internet") },
                text = { Text("Couldn't reach the internet. Capture anyway?") },
                confirmButton = { TextButton(onClick = onCaptureAnyway) { Text("Capture anyway") } },
                dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
            )
        }
        // The estimate is computed by the caller from the current mode and heavyMode and is shown
        // inside the question text.
        PreflightDialog.CELLULAR -> {
            AlertDialog(
                onDismissRequest = onDismiss,
                title = { Text("No WiFi") },
                text = {
                    Text("WiFi is not connected. Run over cellular? (estimated $cellularEstimate)")
                },
                confirmButton = { TextButton(onClick = onRunCellular) { Text("Run over cellular") } },
                dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
            )
        }
        // Choosing Heavy and starting a heavy run share one dialog.
        PreflightDialog.HEAVY_CHOOSE, is PreflightDialog.HEAVY_START -> {
            // Confirm goes to onConfirmHeavy, which tells the two cases apart by the dialog value
            // captured before it is cleared.
            AlertDialog(
                onDismissRequest = onDismiss,
                title = { Text("Heavy over cellular") },
                text = { Text(HEAVY_CELLULAR_COPY) },
                confirmButton = {
                    TextButton(onClick = onConfirmHeavy) {
                        // The same dialog reads "Start Heavy" when it starts a run and "Use Heavy"
                        // when it only switches the toggle.
                        Text(if (dialog is PreflightDialog.HEAVY_START) "Start Heavy" else "Use Heavy")
                    }
                },
                dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
            )
        }
        // Offers a browser sign-in and also lets the user start without it.
        PreflightDialog.CAPTIVE -> {
            AlertDialog(
                onDismissRequest = onDismiss,
                title = { Text("Sign-in required") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(WmSpacing.chip)) {
                        // The browser button does not close the dialog; the user returns to it
                        // after signing in.
                        Text("This network requires sign-in. Open a browser to complete login, then try again.")
                        TextButton(onClick = onOpenBrowser) { Text("Open browser") }
                    }
                },
                confirmButton = { TextButton(onClick = onCaptureAnyway) { Text("Capture anyway") } },
                dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
            )
        }
        // Null is matched explicitly, so no dialog is composed when the state is cleared.
        null -> Unit
    }
}

/** Neutral hint/caption footnote; [centered] for the block-level prompts. */
@Composable
private fun HintText(text: String, centered: Boolean = false) {
    // When centered, the text takes the full width so TextAlign.Center has room to centre it;
    // otherwise it wraps its content.
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = if (centered) TextAlign.Center else null,
        modifier = if (centered) Modifier.fillMaxWidth() else Modifier,
    )
}

/** The field's placeholder, single-line and ellipsized so a long hint doesn't expand the row. */
@Composable
private fun FieldPlaceholder(hint: String) {
    // Used for both fields' placeholders, so a long hint is cut with an ellipsis instead of
    // wrapping.
    Text(
        hint,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The inline clear button shown in a field while it has text. [onClick] does the clear plus any
 * reset; [description] is what TalkBack announces.
 */
@Composable
internal fun ClearButton(description: String, onClick: () -> Unit) {
    // The icon is sized to 18dp inside the standard IconButton touch target.
    IconButton(onClick = onClick) {
        Icon(
            WmIcons.clearCircle,
            contentDescription = description,
            tint = WmColor.secondaryLabel,
            modifier = Modifier.size(18.dp),
        )
    }
}

/** Quiet full-width banner with [tint] text. */
@Composable
private fun WarningBanner(text: String, tint: Color) {
    // Every banner shares this surface; only the text colour varies, e.g. the low-battery banner
    // uses the fair quality colour.
    Surface(
        shape = RoundedCornerShape(WmRadius.banner),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text,
            style = MaterialTheme.typography.bodySmall,
            color = tint,
            modifier = Modifier.padding(WmSpacing.grid),
        )
    }
}

/**
 * A non-modal suggestion list under a field: compact rows, each one selects its value.
 */
@Composable
private fun SuggestionDropdown(items: List<String>, onSelect: (String) -> Unit) {
    // Rendered inline in the form, below the field, not as a popup, so it pushes the later content
    // down.
    Surface(
        shape = RoundedCornerShape(WmRadius.card),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Written with the full package name, so it resolves to the layout Column whatever else is
        // imported.
        androidx.compose.foundation.layout.Column {
            // The index is used only to decide where dividers go.
            items.forEachIndexed { index, value ->
                // The whole row is the tap target.
                Text(
                    value,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(value) }
                        .padding(horizontal = WmSpacing.grid, vertical = WmSpacing.chip),
                )
                // Dividers go only between rows, so n items get n−1 dividers and a single item
                // gets none.
                if (index < items.lastIndex) HorizontalDivider()
            }
        }
    }
}

/**
 * The selectable network-suggestion capsules: one chip per candidate; tapping one selects it
 * directly into the field.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SuggestionCapsules(items: List<String>, onSelect: (String) -> Unit) {
    // Chips wrap onto further lines when they don't fit, with the same tight spacing across and
    // down.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(WmSpacing.tight),
        verticalArrangement = Arrangement.spacedBy(WmSpacing.tight),
    ) {
        // One chip per suggestion, in the order SuggestionMerger returned.
        items.forEach { value ->
            IosChip(value, { onSelect(value) })
        }
    }
}

/** True when the device is running on battery. Best-effort: false if it can't be read. */
private fun isUnplugged(context: Context): Boolean {
    // Any exception from the battery read makes the result false, so no "plugged in" banner is
    // shown.
    return try {
        // A null receiver only returns the last sticky battery broadcast; no receiver is
        // registered. A null result means not unplugged.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return false
        // EXTRA_PLUGGED maps to null when missing (-1), false when 0 and true for any other value
        // before PowerState.of decides.
        PowerState.of(
            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1).takeIf { it >= 0 }?.let { it != 0 },
            false,
        ) == PowerState.BATTERY
    } catch (_: Throwable) {
        // A failed read gives false, so the Heavy plug-in banner stays hidden.
        false
    }
}

/** Current battery percent (0–100), or -1 if it can't be read. Best-effort; never blocks start. */
private fun batteryPercent(context: Context): Int {
    // Every failure path returns -1, which the 0..29 check treats as no warning.
    return try {
        // Same sticky battery read as isUnplugged; a null intent gives -1.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return -1
        // Level and scale default to -1 when absent and are checked together below.
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        // A missing or zero scale gives -1 too, so the division below never runs with scale 0.
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Integer division: level 150 with scale 200 gives 150 × 100 / 200 = 75.
        if (level < 0 || scale <= 0) -1 else level * 100 / scale
    } catch (_: Throwable) {
        -1
    }
}

// ── Previews: the prefilled idle screen and the location-denied case ──

@Preview(showSystemUi = true)
@Composable
private fun SetupScreenPreview() {
    // Shows prefilled fields: readLastUsed fills both, so the SSID from currentSsid is not used
    // because the network is already filled.
    WiFiMonitorTheme {
        SetupScreen(
            locationGranted = true,
            currentSsid = { "JFK" },
            readLastUsed = { "Encinitas, CA" to "DAL 709 JFK-SAN" },
            preflight = { ConnectivityDecision.PROCEED },
        )
    }
}

@Preview(showSystemUi = true)
@Composable
private fun SetupScreenDeniedPreview() {
    WiFiMonitorTheme {
        // Denied state with no restore: both fields start empty and the denied hint shows under
        // location.
        SetupScreen(
            locationGranted = false,
            geocodeState = LocationResolveState.Denied,
            currentSsid = { null },
            readLastUsed = { null },
            preflight = { ConnectivityDecision.PROCEED },
        )
    }
}

@Preview
@Composable
private fun SuggestionCapsulesPreview() {
    // The network-suggestion capsules on their own, as shown while the field is focused and empty.
    WiFiMonitorTheme {
        androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(WmSpacing.tight)) {
            // Three sample chips rendered without any field or focus state.
            SuggestionCapsules(listOf("DAL 367 SAN-JFK", "apple building 2", "Encinitas CA")) {}
        }
    }
}

@Preview
@Composable
private fun SuggestionDropdownPreview() {
    // A single suggestion dropdown in a lightweight column.
    WiFiMonitorTheme {
        androidx.compose.foundation.layout.Column(Modifier.padding(WmSpacing.grid)) {
            // The dropdown alone, showing rows and the dividers between them.
            SuggestionDropdown(
                listOf("Best Western, Victoria BC", "JFK", "Encinitas, CA", "Corporate Office"),
            ) {}
        }
    }
}

@Preview
@Composable
private fun CellularDialogPreview() {
    // One preview per preflight dialog, rendered through the same PreflightDialogs as the screen.
    WiFiMonitorTheme {
        // Uses the default cellularEstimate for Standard mode, since no mode is selected here.
        PreflightDialogs(PreflightDialog.CELLULAR, {}, {}, {}, {}, {})
    }
}

@Preview
@Composable
private fun NoInternetDialogPreview() {
    WiFiMonitorTheme {
        // No-internet dialog with no-op callbacks.
        PreflightDialogs(PreflightDialog.NO_INTERNET, {}, {}, {}, {}, {})
    }
}

@Preview
@Composable
private fun CaptivePortalDialogPreview() {
    WiFiMonitorTheme {
        // Captive-portal dialog, including its in-body browser button.
        PreflightDialogs(PreflightDialog.CAPTIVE, {}, {}, {}, {}, {})
    }
}

@Preview
@Composable
private fun HeavyCellularDialogPreview() {
    // The dialog shown when Heavy is chosen while on cellular.
    WiFiMonitorTheme {
        // The choose-Heavy variant, so the confirm button reads "Use Heavy".
        PreflightDialogs(PreflightDialog.HEAVY_CHOOSE, {}, {}, {}, {}, {})
    }
}
