package com.belreno.android.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.belreno.android.model.PlaceName
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class LocationResolver(context: Context) {
    private val appContext = context.applicationContext
    private val geocoder: Geocoder? =
        if (Geocoder.isPresent()) Geocoder(appContext, Locale.getDefault()) else null

    // Resolves the device's current location to a friendly name ("Café, Surry
    // Hills, NSW, Australia"). Exceptions are expected to happen: permission
    // revoked mid-request, location services disabled, no fix available, or no geocoder
    // backend. Each failure path maps to a specific state so the UI can surface
    // actionable feedback instead of silently sticking on "Locating…".
    fun resolve(onState: (LocationResolveState) -> Unit) {
        // The permission check comes first, so a missing permission emits Denied without ever
        // emitting Requesting.
        if (!hasFineLocation()) {
            onState(LocationResolveState.Denied)
            return
        }
        onState(LocationResolveState.Requesting)

        val lm = appContext.getSystemService(LocationManager::class.java)
        // lm?.let leaves provider null when the service is missing, so the branch below covers
        // both cases.
        val provider = lm?.let(::bestProvider)
        if (lm == null || provider == null) {
            onState(LocationResolveState.Failed("Location unavailable"))
            return
        }

        // API 30+: single-shot fresh fix, no foreground-service lifecycle needed.
        try {
            // The callback runs later on the main executor. Exceptions thrown inside it are not
            // caught by the handlers below.
            lm.getCurrentLocation(
                provider,
                CancellationSignal(),
                appContext.mainExecutor,
            ) { fresh ->
                // Fall back to last-known when no fresh fix arrives — better a
                // slightly stale "Surry Hills" than a blank status.
                val loc = fresh ?: runCatching { lm.getLastKnownLocation(provider) }.getOrNull()
                // The fallback's runCatching swallows a SecurityException, so a permission loss at
                // this point ends as Failed, not Denied.
                if (loc != null) reverseGeocode(loc, onState)
                else onState(LocationResolveState.Failed("No location available"))
            }
        } catch (e: SecurityException) {
            // This is reached when permission is revoked between hasFineLocation() and the
            // request.
            onState(LocationResolveState.Denied)
        } catch (e: Exception) {
            Log.w(TAG, "location fix failed", e)
            onState(LocationResolveState.Failed("Location unavailable"))
        }
    }

    // Reverse-geocode and emit Resolved(name) or Resolved(coords) exactly once,
    // guarded by AtomicBoolean — if the geocoder succeeds AND the safety timeout
    // fires, we drop the second call.
    private fun reverseGeocode(loc: Location, onState: (LocationResolveState) -> Unit) {
        val fired = AtomicBoolean(false)
        val emit = { state: LocationResolveState ->
            if (fired.compareAndSet(false, true)) {
                // onState always runs on the main executor, whichever thread the geocoder answers
                // on.
                appContext.mainExecutor.execute { onState(state) }
            }
        }

        val g = geocoder
        if (g == null) {
            // Without a geocoder the coordinates resolve at once, and no timeout is posted.
            emit(LocationResolveState.Resolved(loc.coordString()))
            return
        }

        // Timeout safety net — Geocoder backends can hang. If nothing comes
        // back in 8 s, show the coordinates instead of leaving the user
        // stranded on "Locating…".
        Handler(Looper.getMainLooper()).postDelayed({
            // This post is never cancelled. After a geocode result it still fires, and
            // compareAndSet drops it.
            emit(LocationResolveState.Resolved(loc.coordString()))
        }, GEOCODE_TIMEOUT_MS)

        g.getFromLocation(loc.latitude, loc.longitude, 1,
            object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) {
                    // Only one result is requested. An empty list falls back to coordinates.
                    val a = addresses.firstOrNull()
                    val name = a?.let {
                        PlaceName.format(it.featureName, it.locality, it.subLocality, it.adminArea, it.countryName)
                    } ?: loc.coordString()
                    emit(LocationResolveState.Resolved(name))
                }
                override fun onError(errorMessage: String?) = emit(LocationResolveState.Resolved(loc.coordString()))
            }
        )
    }

    /**
     * Uses four decimals, e.g. latitude -33.88412 gives "-33.8841". Formatting follows the default
     * locale.
     */
    private fun Location.coordString(): String =
        String.format("%.4f, %.4f", latitude, longitude)

    private fun bestProvider(lm: LocationManager): String? {
        val enabled = { p: String ->
            try { lm.isProviderEnabled(p) } catch (e: Throwable) { false }
        }
        val candidates = listOf(
            LocationManager.FUSED_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
        )
        // Candidates are tried in order of preference. A provider whose check throws counts as
        // disabled. Returns null when none is enabled.
        return candidates.firstOrNull { enabled(it) }
    }

    private fun hasFineLocation(): Boolean =
        appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private companion object {
        const val TAG = "LocationResolver"
        /**
         * The 8 s is counted from the geocode request, not from resolve().
         */
        const val GEOCODE_TIMEOUT_MS = 8_000L
    }
}
