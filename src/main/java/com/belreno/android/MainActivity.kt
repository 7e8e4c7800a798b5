/*
 * Hosts the Compose capture screen: onCreate reads persisted settings once and passes them to
 * CaptureApp as initial values, and CaptureApp's callbacks write changes back to SettingsStore or
 * start CaptureService, the rating upload and the update checker. Permission, geocode and history
 * values are held in Compose state, so assigning them recomposes the screen. Geocoding can wait on
 * a permission request: requestGeocode sets pendingGeocode, and the permission callback finishes
 * the resolve. startCapture saves the session's location and network so the onCaptureFinished
 * callback can record them as the last capture.
 */
package com.belreno.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiInfo
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belreno.android.data.AirlineAssets
import com.belreno.android.data.ConnectivityGate
import com.belreno.android.data.LocationResolveState
import com.belreno.android.data.LocationResolver
import com.belreno.android.data.SettingsStore
import com.belreno.android.model.CaptureConfig
import com.belreno.android.model.MarkerKind
import com.belreno.android.model.NetworkPresets
import com.belreno.android.model.RatingMarker
import com.belreno.android.model.RatingState
import com.belreno.android.model.TimestampFormat
import com.belreno.android.services.CaptureService
import com.belreno.android.services.MarkerOutbox
import com.belreno.android.services.MarkerUploader
import com.belreno.android.services.R2Client
import com.belreno.android.services.UpdateChecker
import com.belreno.android.services.UploadConfig
import com.belreno.android.services.UploadWorker
import com.belreno.android.ui.CaptureApp
import java.io.File
import java.time.Instant
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * These are lazy, so each is built on first access from onCreate or a later callback rather
     * than when the field is initialized.
     */
    private val settings: SettingsStore by lazy { SettingsStore(this) }
    private val locationResolver: LocationResolver by lazy { LocationResolver(this) }
    private val connectivityGate: ConnectivityGate by lazy { ConnectivityGate(this) }
    /**
     * If the preset SSIDs can't be loaded from assets, an empty list is passed to
     * NetworkPresets.popular instead of the error being thrown.
     */
    private val networkPresets: List<String> by lazy {
        NetworkPresets.popular(runCatching { AirlineAssets.loadPresetSsids(this) }.getOrDefault(emptyList()))
    }

    /**
     * setContent reads these mutableStateOf fields, so assigning one recomposes CaptureApp with
     * the new value.
     */
    private var locationGranted by mutableStateOf(false)
    private var geocodeState: LocationResolveState by mutableStateOf(LocationResolveState.Idle)
    /**
     * This is a plain field, not Compose state, because only the permission callback reads it.
     */
    private var pendingGeocode = false
    private var locationHistory: List<String> by mutableStateOf(emptyList())
    private var networkHistory: List<String> by mutableStateOf(emptyList())
    // Location and network of the last started capture.
    private var lastStartedLocation: String? = null
    private var lastStartedNetwork: String? = null

    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        locationGranted = granted
        // The flag limits resolving to grants that a geocode request asked for, and it is cleared
        // before resolving so a later grant doesn't resolve again.
        if (pendingGeocode) {
            pendingGeocode = false
            if (granted) locationResolver.resolve { geocodeState = it } else geocodeState = LocationResolveState.Denied
        }
    }

    // Its result is ignored.
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each setting is read once here, and CaptureApp keeps its own copy after that, so only
        // the onPersist lambdas write changes back.
        locationGranted = hasFineLocation()
        locationHistory = settings.locationHistory()
        networkHistory = settings.networkHistory()
        val initialPrivacy = settings.privacy
        val initialAutoUpload = settings.autoUpload
        val initialAutoStop24h = settings.autoStop24h
        val initialAutoStopOnNetworkChange = settings.autoStopOnNetworkChange
        val presets = networkPresets

        // The notification permission is requested on every creation while it is not granted, and
        // its result is not used.
        if (!hasNotificationPermission()) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        val app = application as WifiMonitorApp
        // The checker runs on the application's deliveryScope, and setContent collects its offer
        // flow as state so a new offer recomposes the screen.
        UpdateChecker.start(settings, app.deliveryScope)

        setContent {
            val updateOffer by UpdateChecker.offer.collectAsState()
            // currentSsid is a lambda, so each call reads the SSID at that moment, and it returns
            // null without location permission instead of querying the system.
            CaptureApp(
                locationGranted = locationGranted,
                geocodeState = geocodeState,
                onGeocode = { requestGeocode() },
                currentSsid = { if (locationGranted) readCurrentSsid() else null },
                initialPrivacy = initialPrivacy,
                onPersistPrivacy = { settings.privacy = it },
                initialAutoUpload = initialAutoUpload,
                onPersistAutoUpload = { settings.autoUpload = it },
                initialAutoStop24h = initialAutoStop24h,
                onPersistAutoStop24h = { settings.autoStop24h = it },
                initialAutoStopOnNetworkChange = initialAutoStopOnNetworkChange,
                onPersistAutoStopOnNetworkChange = { settings.autoStopOnNetworkChange = it },
                initialHeavy = settings.heavyContinuous,
                onPersistHeavy = { settings.heavyContinuous = it },
                onCellular = { connectivityGate.onCellular() },
                onCellularOrMetered = { connectivityGate.onCellularOrMetered() },
                locationHistory = locationHistory,
                networkHistory = networkHistory,
                networkPresets = presets,
                recallPrefill = { settings.recallPrefill() },
                onClearPrefill = { settings.clearPrefill() },
                onPreflight = { connectivityGate.preflight() },
                versionName = "0.1.25",
                versionCode = "28",
                updateOffer = updateOffer,
                onDownloadUpdate = { url -> openUrl(url) },
                onDismissUpdate = { UpdateChecker.dismiss(settings) },
                onStartCapture = { config -> startCapture(config) },
                onCaptureFinished = {
                    // Remember the last started reading and refresh the update offer.
                    settings.recordLastCapture(lastStartedLocation, lastStartedNetwork)
                    UpdateChecker.refresh(settings, app.deliveryScope)
                },
                onStopCapture = { startService(CaptureService.stopIntent(this)) },
                onLogNote = { note -> startService(CaptureService.logNoteIntent(this, note)) },
                onSubmitRating = { captureId, state, mosAcr, linkClass, modeledMos ->
                    submitRating(captureId, state, mosAcr, linkClass, modeledMos)
                },
            )
        }
    }

    /**
     * With permission already granted the resolve starts at once; otherwise it is deferred to the
     * locationPermission callback through pendingGeocode.
     */
    private fun requestGeocode() {
        if (hasFineLocation()) {
            locationResolver.resolve { geocodeState = it }
        } else {
            pendingGeocode = true
            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // Records the rating outcome for the given capture: the marker is written to the outbox on the
    // application's delivery scope and an upload is queued. Any failure is logged, never thrown.
    // ratedAt is set only when the rating was shown and is null for not_shown.
    private fun submitRating(
        captureId: String,
        state: RatingState,
        mosAcr: Int?,
        linkClass: String?,
        modeledMos: String?,
    ) {
        // The application context and the application scope are taken so the delivery does not
        // hold or depend on this activity.
        val ctx = applicationContext
        val scope = (application as WifiMonitorApp).deliveryScope
        // For example, NOT_SHOWN gives a null ratedAt, and any other state stamps the current time
        // in seconds.
        val ratedAt = if (state == RatingState.NOT_SHOWN) null else TimestampFormat.formatSeconds(Instant.now())
        scope.launch {
            runCatching {
                // The outbox sits in an "outbox" folder under filesDir, and a new store and
                // uploader are built for each rating.
                val store = MarkerOutbox(File(ctx.filesDir, "outbox"))
                MarkerUploader(store, R2Client(UploadConfig.from(ctx)))
                    .deliver(
                        scope, captureId, MarkerKind.RATING, null,
                        RatingMarker.body(captureId, state, mosAcr, linkClass, ratedAt, modeledMos),
                    )
                // The worker is enqueued only after deliver returns; if deliver throws,
                // runCatching skips the enqueue and logs the failure.
                UploadWorker.enqueue(ctx)
            }.onFailure { Log.e(TAG, "rating submit failed", it) }
        }
    }

    /**
     * noLimit and noNetworkStop are the inverse of the auto-stop settings. For example, autoStop24h
     * = true gives noLimit = false. The settings override whatever the config carried.
     */
    private fun startCapture(config: CaptureConfig) {
        // Stamp the in-run auto-stop controls and the confirmed upload consent.
        val session = config.copy(
            autoUpload = settings.autoUpload,
            noLimit = !settings.autoStop24h,
            noNetworkStop = !settings.autoStopOnNetworkChange,
        )
        // The histories are re-read from the store after adding, so the Compose state matches what
        // the store now holds rather than a local edit.
        settings.addLocation(session.location)
        settings.addNetwork(session.network)
        locationHistory = settings.locationHistory()
        networkHistory = settings.networkHistory()
        // Read by the onCaptureFinished callback to record the last capture.
        lastStartedLocation = session.location
        lastStartedNetwork = session.network
        // Resetting to Idle stops the next capture form from showing this session's geocode
        // result.
        geocodeState = LocationResolveState.Idle
        try {
            // A thrown start is logged only, and the history and last-started fields set above
            // stay updated even though no capture began.
            startForegroundService(CaptureService.startIntent(this, session))
        } catch (t: Throwable) {
            Log.e(TAG, "startForegroundService failed", t)
        }
    }

    /**
     * The SSID is read from the active network's transport info, so a network that isn't Wi-Fi
     * gives null, and any exception also ends as null through getOrNull.
     */
    private fun readCurrentSsid(): String? = runCatching {
        val cm = getSystemService(ConnectivityManager::class.java)
        val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        val ssid = (caps?.transportInfo as? WifiInfo)?.ssid ?: return@runCatching null
        // For example, "\"Cafe\"" becomes Cafe, while "<unknown ssid>" and "\"\"" both give null.
        ssid.takeUnless { it == "<unknown ssid>" }?.trim('"')?.takeIf { it.isNotEmpty() }
    }.getOrNull()

    /**
     * Update links open in an external viewer through ACTION_VIEW.
     */
    private fun openUrl(url: String) {
        // A missing viewer is logged, not thrown.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Log.e(TAG, "no activity for update url", it) }
    }

    /**
     * This is checked again in requestGeocode because the permission can change after onCreate set
     * locationGranted.
     */
    private fun hasFineLocation(): Boolean =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun hasNotificationPermission(): Boolean =
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private companion object { const val TAG = "MainActivity" }
}
