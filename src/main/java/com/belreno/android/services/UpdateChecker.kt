package com.belreno.android.services

import android.util.Log
import com.belreno.android.data.SettingsStore
import com.belreno.android.model.AppUpdate
import com.belreno.android.model.UpdateOffer
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The update banner's source: reads the release manifest at [AppUpdate.VERSION_URL], keeps the
 * last valid one in [SettingsStore.updateManifest] and offers a newer build until the user
 * dismisses that build.
 */
object UpdateChecker {
    private const val TAG = "UpdateChecker"

    // This build's number, the one in the "0.1.25-28" version string.
    private const val CURRENT_BUILD = 28
    private const val TIMEOUT_MS = 10_000

    private val current = MutableStateFlow<UpdateOffer?>(null)

    /** The update on offer, or null when there is none or it was dismissed. */
    val offer: StateFlow<UpdateOffer?> = current.asStateFlow()

    /** Offers what the cached manifest says at once, then fetches a fresh one on [scope]. */
    fun start(
        settings: SettingsStore,
        scope: CoroutineScope,
    ) {
        publish(settings)
        refresh(settings, scope)
    }

    /** Fetches the manifest on [scope]; a valid one replaces the cached copy, a failure keeps it. */
    fun refresh(
        settings: SettingsStore,
        scope: CoroutineScope,
    ) {
        scope.launch {
            runCatching {
                val body = fetch()
                // Only a manifest that parses is cached, so a bad answer never hides a good one.
                if (AppUpdate.parse(body) != null) settings.updateManifest = body
            }.onFailure { Log.w(TAG, "update check failed", it) }
            publish(settings)
        }
    }

    /** Hides the offered build for good; a later, newer build is offered again. */
    fun dismiss(settings: SettingsStore) {
        current.value?.let { settings.dismissedUpdateBuild = it.latestBuild }
        current.value = null
    }

    private fun publish(settings: SettingsStore) {
        val offer = settings.updateManifest?.let(AppUpdate::parse)?.offerFor(CURRENT_BUILD)
        current.value = offer?.takeIf { it.latestBuild > settings.dismissedUpdateBuild }
    }

    private fun fetch(): String {
        val conn = URI(AppUpdate.VERSION_URL).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        return try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
