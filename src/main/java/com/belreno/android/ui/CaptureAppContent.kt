package com.belreno.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.belreno.android.CaptureBus
import com.belreno.android.data.ConnectivityDecision
import com.belreno.android.data.LocationResolveState
import com.belreno.android.model.CaptureConfig
import com.belreno.android.model.CaptureEvent
import com.belreno.android.model.PrivacyMode
import com.belreno.android.model.RatingState
import com.belreno.android.model.UpdateOffer
import kotlinx.coroutines.delay

/**
 * Routes between Setup, Running, Celebration, Results, History and Detail, with the Settings
 * overlay and the update banner; CaptureApp forwards every parameter here.
 */
@Composable
fun CaptureAppContent(
    onCaptureFinished: () -> Unit,
    onPersistPrivacy: (PrivacyMode) -> Unit,
    onPersistAutoUpload: (Boolean) -> Unit,
    onPersistAutoStop24h: (Boolean) -> Unit,
    onPersistAutoStopOnNetworkChange: (Boolean) -> Unit,
    versionName: String,
    versionCode: String,
    initialPrivacy: PrivacyMode,
    initialAutoUpload: Boolean,
    initialAutoStop24h: Boolean,
    initialAutoStopOnNetworkChange: Boolean,
    initialHeavy: Boolean,
    updateOffer: UpdateOffer?,
    onDownloadUpdate: (String) -> Unit,
    onDismissUpdate: () -> Unit,
    onStopCapture: () -> Unit,
    onLogNote: (String) -> Unit,
    onSubmitRating: (String, RatingState, Int?, String?, String?) -> Unit,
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
    onStartCapture: (CaptureConfig) -> Unit,
) {
    // Top-aligned root, padded for the system bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            // Also keep content clear of display cutouts.
            .displayCutoutPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Collected as Compose state; a phase change re-keys the auto-routing effect below.
        val state by CaptureBus.state.collectAsState()
        // Saveable so the current screen survives Activity recreation.
        val screenState = rememberSaveable(stateSaver = ScreenSaver) { mutableStateOf(Screen.SETUP) }
        // Id of the capture opened from History; saveable.
        val detailCaptureId: MutableState<String?> = rememberSaveable { mutableStateOf(null) }
        // Settings seeded from the persisted values; the persist callbacks
        // write through when they change.
        val privacy = remember { mutableStateOf(initialPrivacy) }
        // These use plain remember, not rememberSaveable, so after Activity recreation they are
        // seeded again from the initial values.
        val autoUpload = remember { mutableStateOf(initialAutoUpload) }
        val autoStop24h = remember { mutableStateOf(initialAutoStop24h) }
        val autoStopOnNetworkChange = remember { mutableStateOf(initialAutoStopOnNetworkChange) }
        // Like privacy, this is overwritten from the config whenever Setup starts a capture.
        val heavy = remember { mutableStateOf(initialHeavy) }
        // Whether the Settings screen is shown instead of the active screen.
        val settingsOpen = rememberSaveable { mutableStateOf(false) }
        // Holds Setup's saveable state under the key "setup".
        val stateHolder = rememberSaveableStateHolder()
        // Drop Setup's saved state once another screen shows, so Setup starts fresh on return.
        LaunchedEffect(screenState.value) {
            // Runs on every screen change, such as leaving for History or Running. Opening
            // Settings leaves screenState unchanged, so Setup keeps its fields across a Settings
            // round trip.
            clearSetupStateWhenNotSetup(stateHolder, screenState)
        }
        // Auto-route to Celebration when a capture ends; reset returns to Setup.
        LaunchedEffect(state.phase) {
            // onCaptureFinished fires once per finish, guarded by the RUNNING screen. This runs even
            // while Settings is open. Because screenState changes underneath, closing Settings
            // lands on the new screen.
            updateScreenForPhase(onCaptureFinished, state, screenState)
        }

        // The latest capture event, shown until its expiry; an empty text clears a persistent one,
        // while a flash keeps its seconds.
        var event by remember { mutableStateOf<CaptureEvent?>(null) }
        LaunchedEffect(Unit) {
            CaptureBus.events.collect {
                if (it.text.isNotEmpty() || event?.priority != CaptureEvent.Priority.FLASH) event = it
            }
        }
        LaunchedEffect(event) {
            // A flash without an expiry shows for a few seconds; a persistent one without an
            // expiry stays until the next event.
            val shown = event ?: return@LaunchedEffect
            val expiry = shown.expiryEpochMs
                ?: if (shown.priority == CaptureEvent.Priority.FLASH) System.currentTimeMillis() + FLASH_MS else return@LaunchedEffect
            delay(expiry - System.currentTimeMillis())
            event = null
        }

        // Settings replaces the banner and the active screen. Closing it shows whatever
        // screenState now holds.
        if (settingsOpen.value) {
            SettingsScreen(
                privacy.value,
                { mode ->
                    privacy.value = mode
                    // Local state is set before the callback, so the control reflects the choice
                    // on the next recomposition whatever the persist does. The three toggles below
                    // follow the same order.
                    onPersistPrivacy(mode)
                },
                autoUpload.value,
                { enabled ->
                    autoUpload.value = enabled
                    onPersistAutoUpload(enabled)
                },
                autoStop24h.value,
                { enabled ->
                    autoStop24h.value = enabled
                    onPersistAutoStop24h(enabled)
                },
                autoStopOnNetworkChange.value,
                { enabled ->
                    autoStopOnNetworkChange.value = enabled
                    onPersistAutoStopOnNetworkChange(enabled)
                },
                versionName,
                versionCode,
                { settingsOpen.value = false },
            )
        } else {
            // Optional update banner (Setup and Results only) above the
            // active screen.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Hidden on Running, Celebration, History and Detail even when an offer exists.
                val bannerVisible = updateOffer != null && (screenState.value == Screen.SETUP || screenState.value == Screen.RESULTS)
                if (bannerVisible) {
                    UpdateBanner(
                        offer = updateOffer,
                        onDownload = { onDownloadUpdate(updateOffer.url) },
                        onDismiss = onDismissUpdate,
                    )
                }
                event?.text?.takeIf { it.isNotEmpty() }?.let { text ->
                    Text(
                        text = text,
                        modifier = Modifier.padding(horizontal = WmSpacing.section),
                        style = MaterialTheme.typography.bodySmall,
                        color = WmColor.secondaryLabel,
                    )
                }

                when (screenState.value) {
                    Screen.SETUP -> {
                        // Setup's state lives under a fixed key in the holder.
                        stateHolder.SaveableStateProvider(key = "setup") {
                        // On start, privacy and heavy take the config's values, then the
                        // capture is launched, then the screen moves to Running.
                        CaptureAppSetupContent(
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
                            showSettings = settingsOpen,
                            screen = screenState,
                            onStartCapture = { cfg ->
                                privacy.value = cfg.privacy
                                heavy.value = cfg.heavy
                                onStartCapture(cfg)
                                screenState.value = Screen.RUNNING
                            },
                            privacy = privacy,
                            heavy = heavy,
                        )
                        }
                    }

                    Screen.RUNNING -> {
                        // Reads the in-memory auto-upload flag, which reflects Settings changes
                        // made this session.
                        RunningScreen(
                            state = state,
                            onStop = onStopCapture,
                            onNote = onLogNote,
                            showCopyLink = autoUpload.value,
                        )
                    }

                    Screen.CELEBRATION -> CelebrationScreen(
                        state = state,
                        onSubmitRating = { ratingState, stars, qualityLabel ->
                            val id = state.captureId
                            if (id != null) {
                                // A rating is dropped when captureId is null. linkClass is null
                                // when there is no snapshot.
                                onSubmitRating(id, ratingState, stars, state.snapshot?.linkClass, qualityLabel)
                            }
                        },
                        onAdvance = { screenState.value = Screen.RESULTS },
                    )

                    // Reset clears the bus, then Setup is shown, fresh because its saved fields
                    // were dropped when it was left.
                    Screen.RESULTS -> ResultsScreen(
                        state = state,
                        onNewTest = {
                            CaptureBus.reset()
                            screenState.value = Screen.SETUP
                        },
                    )

                    Screen.HISTORY -> HistoryScreen(
                        onBack = { screenState.value = Screen.SETUP },
                        onOpenDetail = { captureId ->
                            detailCaptureId.value = captureId
                            screenState.value = Screen.DETAIL
                        },
                    )

                    // detailCaptureId is saveable, so Detail reopens the same capture after
                    // recreation. It may be null if Detail is reached without a prior History
                    // selection.
                    Screen.DETAIL -> CaptureDetailScreen(
                        captureId = detailCaptureId.value,
                        onBack = { screenState.value = Screen.HISTORY },
                    )
                }
            }
        }
    }
}

/** How long a flash event without its own expiry stays on screen. */
private const val FLASH_MS = 4_000L
