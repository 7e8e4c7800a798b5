/*
 * Adapts host state and callbacks for SetupScreen. The privacy and heavy states are read into
 * plain values. SetupScreen's actions come back as writes to showSettings, screen and heavy. Other
 * parameters pass through unchanged, some under new names.
 */
package com.belreno.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.belreno.android.data.ConnectivityDecision
import com.belreno.android.data.LocationResolveState
import com.belreno.android.model.CaptureConfig
import com.belreno.android.model.PrivacyMode

@Composable
internal fun CaptureAppSetupContent(
    locationGranted: Boolean,
    geocodeState: LocationResolveState,
    onGeocode: () -> Unit,
    currentSsid: () -> String?,
    onPersistHeavy: (Boolean) -> Unit,
    onCellular: () -> Boolean,
    onCellularOrMetered: () -> Boolean,
    locationHistory: List<String>,
    networkHistory: List<String>,
    networkPresets: List<String>,
    recallPrefill: () -> Pair<String, String>?,
    onClearPrefill: () -> Unit,
    onPreflight: suspend () -> ConnectivityDecision,
    showSettings: MutableState<Boolean>,
    screen: MutableState<Screen>,
    onStartCapture: (CaptureConfig) -> Unit,
    privacy: MutableState<PrivacyMode>,
    heavy: MutableState<Boolean>,
) {
    // Reading .value during composition subscribes this composable to privacy and heavy, so
    // SetupScreen is recomposed with fresh values whenever either changes.
    val mode = privacy.value
    val heavyOn = heavy.value
    // Sets heavy first, then forwards the same value to onPersistHeavy, so every toggle updates
    // both the in-memory state and the persisted one.
    val persistHeavy: (Boolean) -> Unit = { value ->
        heavy.value = value
        onPersistHeavy(value)
    }
    val openSettings: () -> Unit = { showSettings.value = true }
    // Switching to HISTORY sticks while the capture is idle, because updateScreenForPhase leaves
    // HISTORY alone in the IDLE phase.
    val openHistory: () -> Unit = { screen.value = Screen.HISTORY }
    val startCapture: (CaptureConfig) -> Unit = { onStartCapture(it) }
    SetupScreen(
        locationGranted = locationGranted,
        geocodeState = geocodeState,
        onRequestLocationPermission = onGeocode,
        currentSsid = currentSsid,
        privacyMode = mode,
        heavyMode = heavyOn,
        onHeavyModeChange = persistHeavy,
        isOnCellular = onCellular,
        isHeavyOnCellular = onCellularOrMetered,
        recentLocations = locationHistory,
        recentNetworks = networkHistory,
        popularNetworks = networkPresets,
        readLastUsed = recallPrefill,
        onClearPrefill = onClearPrefill,
        preflight = onPreflight,
        onOpenAbout = openSettings,
        onOpenHistory = openHistory,
        onStartTest = startCapture,
    )
}
