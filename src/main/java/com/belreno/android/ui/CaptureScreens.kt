/*
 * Hosts the top-level capture composable, which wraps the content in the app theme and a full-size
 * Surface and hands every state value and callback, unchanged, to CaptureAppContent. Initial
 * settings, history lists and on-demand lambdas flow in, and user actions flow back out through
 * the on-callbacks; this layer holds no state of its own. A Saver stores a Screen as its enum name
 * so it can be written to saved state, and a preview renders the whole app from default arguments
 * alone.
 */
package com.belreno.android.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.belreno.android.data.ConnectivityDecision
import com.belreno.android.data.LocationResolveState
import com.belreno.android.model.CaptureConfig
import com.belreno.android.model.PrivacyMode
import com.belreno.android.model.RatingState
import com.belreno.android.model.UpdateOffer

private const val SETUP_STATE_KEY = "setup"

/**
 * Restoring goes through valueOf, which throws for a name that matches no Screen constant.
 * runCatching catches that, so a stored string such as "FOO" restores to Screen.SETUP instead of
 * crashing, and a saved name always round-trips to the same constant.
 */
internal val ScreenSaver = Saver<Screen, String>(
    save = { it.name },
    restore = { runCatching { Screen.valueOf(it) }.getOrElse { Screen.SETUP } },
)

/**
 * Only forwards its parameters. Because every parameter has a default, CaptureApp() compiles with
 * no arguments. The default lambdas report no SSID, no cellular or metered link and no prefill, so
 * the content sees an offline, first-run state.
 */
@Composable
fun CaptureApp(
    // Defaults keep the preview self-contained.
    locationGranted: Boolean = false,
    geocodeState: LocationResolveState = LocationResolveState.Idle,
    onGeocode: () -> Unit = {},
    currentSsid: () -> String? = { null },
    initialPrivacy: PrivacyMode = PrivacyMode.INCLUDE,
    onPersistPrivacy: (PrivacyMode) -> Unit = {},
    initialAutoUpload: Boolean = true,
    onPersistAutoUpload: (Boolean) -> Unit = {},
    initialAutoStop24h: Boolean = true,
    onPersistAutoStop24h: (Boolean) -> Unit = {},
    initialAutoStopOnNetworkChange: Boolean = true,
    onPersistAutoStopOnNetworkChange: (Boolean) -> Unit = {},
    initialHeavy: Boolean = false,
    onPersistHeavy: (Boolean) -> Unit = {},
    // Cellular and cellular/metered reads, evaluated on demand rather than
    // snapshotted at compose time.
    onCellular: () -> Boolean = { false },
    onCellularOrMetered: () -> Boolean = { false },
    locationHistory: List<String> = emptyList(),
    networkHistory: List<String> = emptyList(),
    networkPresets: List<String> = emptyList(),
    recallPrefill: () -> Pair<String, String>? = { null },
    onClearPrefill: () -> Unit = {},
    // Setup preflight; the default (always PROCEED) keeps previews
    // self-contained.
    onPreflight: suspend () -> ConnectivityDecision = { ConnectivityDecision.PROCEED },
    versionName: String = "dev",
    versionCode: String = "1",
    // The available update offer, if any, and its download callback.
    updateOffer: UpdateOffer? = null,
    onDownloadUpdate: (String) -> Unit = {},
    onDismissUpdate: () -> Unit = {},
    onStartCapture: (CaptureConfig) -> Unit = {},
    onCaptureFinished: () -> Unit = {},
    onStopCapture: () -> Unit = {},
    onLogNote: (String) -> Unit = {},
    onSubmitRating: (String, RatingState, Int?, String?, String?) -> Unit = { _, _, _, _, _ -> },
) {
    WiFiMonitorTheme {
        // fillMaxSize gives the Surface the whole window, so the theme's background covers the
        // area behind every screen.
        Surface(modifier = Modifier.fillMaxSize()) {
            // Arguments are named, so their order here need not match the declaration order. A new
            // CaptureApp parameter has no effect until it is also passed on here.
            CaptureAppContent(
                onCaptureFinished = onCaptureFinished,
                onPersistPrivacy = onPersistPrivacy,
                onPersistAutoUpload = onPersistAutoUpload,
                onPersistAutoStop24h = onPersistAutoStop24h,
                onPersistAutoStopOnNetworkChange = onPersistAutoStopOnNetworkChange,
                versionName = versionName,
                versionCode = versionCode,
                initialPrivacy = initialPrivacy,
                initialAutoUpload = initialAutoUpload,
                initialAutoStop24h = initialAutoStop24h,
                initialAutoStopOnNetworkChange = initialAutoStopOnNetworkChange,
                initialHeavy = initialHeavy,
                updateOffer = updateOffer,
                onDownloadUpdate = onDownloadUpdate,
                onDismissUpdate = onDismissUpdate,
                onStopCapture = onStopCapture,
                onLogNote = onLogNote,
                onSubmitRating = onSubmitRating,
                locationGranted = locationGranted,
                geocodeState = geocodeState,
                onGeocode = onGeocode,
                currentSsid = currentSsid,
                onPersistHeavy = onPersistHeavy,
                onCellular = onCellular,
                onCellularOrMetered = onCellularOrMetered,
                locationHistory = locationHistory,
                networkHistory = networkHistory,
                networkPresets = networkPresets,
                recallPrefill = recallPrefill,
                onClearPrefill = onClearPrefill,
                onPreflight = onPreflight,
                onStartCapture = onStartCapture,
            )
        }
    }
}

/**
 * Renders with the defaults: location not granted, geocode Idle, no update offer, and a preflight
 * that answers PROCEED without doing any connectivity check.
 */
@Preview(showBackground = true)
@Composable
private fun CaptureAppPreview() {
    CaptureApp()
}
