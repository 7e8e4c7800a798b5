package com.belreno.android.data

import android.content.Context
import android.content.SharedPreferences
import com.belreno.android.model.PrivacyMode
import org.json.JSONArray

/**
 * Small SharedPreferences wrapper: privacy mode, the auto behaviours, the last
 * location/network remembered for prefilling a new run and small recent-value
 * histories.
 */
class SettingsStore(context: Context) {
    /**
     * The application context keeps the store from holding on to the caller's Context.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("wm_settings", Context.MODE_PRIVATE)

    /**
     * An unknown or unreadable stored name falls back to INCLUDE instead of throwing.
     */
    var privacy: PrivacyMode
        get() = prefs.getString(KEY_PRIVACY, null)
            ?.let { runCatching { PrivacyMode.valueOf(it) }.getOrNull() }
            ?: PrivacyMode.INCLUDE
        set(value) = prefs.edit().putString(KEY_PRIVACY, value.name).apply()

    /**
     * These auto behaviours default to on until the user sets them.
     */
    var autoUpload: Boolean
        get() = prefs.getBoolean(KEY_AUTO_UPLOAD, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_UPLOAD, value).apply()

    var autoStop24h: Boolean
        get() = prefs.getBoolean(KEY_AUTO_STOP_24H, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_STOP_24H, value).apply()

    var autoStopOnNetworkChange: Boolean
        get() = prefs.getBoolean(KEY_AUTO_STOP_NETWORK_CHANGE, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_STOP_NETWORK_CHANGE, value).apply()

    // Shared on/off for heavy continuous sampling; off by default.
    var heavyContinuous: Boolean
        get() = prefs.getBoolean(KEY_HEAVY_CONTINUOUS, false)
        set(value) = prefs.edit().putBoolean(KEY_HEAVY_CONTINUOUS, value).apply()

    /**
     * The update manifest payload this device last read; null until the first
     * one is stored.
     */
    var updateManifest: String?
        get() = prefs.getString(KEY_UPDATE_MANIFEST, null)
        set(value) = prefs.edit().putString(KEY_UPDATE_MANIFEST, value).apply()

    /**
     * The update build number the user dismissed, stored as a plain build number
     * so it can be compared against a later manifest's build directly.
     */
    var dismissedUpdateBuild: Int
        get() = prefs.getInt(KEY_DISMISSED_UPDATE_BUILD, 0)
        set(value) = prefs.edit().putInt(KEY_DISMISSED_UPDATE_BUILD, value).apply()

    // Small recent-value histories (distinct from the single "last" values used
    // for prefill). Most recent first, capped at HISTORY_CAP.
    fun locationHistory(): List<String> = readList(KEY_LOCATION_HISTORY)

    fun networkHistory(): List<String> = readList(KEY_NETWORK_HISTORY)

    /**
     * Remembers the last completed run's location and network for prefilling a
     * new run. [recallPrefill] returns them only within PREFILL_WINDOW_MS of
     * [nowMillis]; a newer completed run or an explicit [clearPrefill] replaces them.
     */
    fun recordLastCapture(location: String?, network: String?, nowMillis: Long = System.currentTimeMillis()) {
        // Values are stored trimmed, and a null argument counts as blank.
        val loc = location?.trim().orEmpty()
        val net = network?.trim().orEmpty()
        // Nothing worth remembering (both blank) — don't blank out an older,
        // still-useful prefill with an empty completed run.
        if (loc.isEmpty() && net.isEmpty()) return
        // One editor commits all three keys together, and apply writes to disk asynchronously.
        prefs.edit()
            .putString(KEY_LAST_LOCATION, loc)
            .putString(KEY_LAST_NETWORK, net)
            .putLong(KEY_LAST_COMPLETED_AT, nowMillis)
            .apply()
    }

    fun recallPrefill(nowMillis: Long = System.currentTimeMillis()): Pair<String, String>? {
        val completedAt = prefs.getLong(KEY_LAST_COMPLETED_AT, 0L)
        // Zero means nothing was recorded or it was cleared, since clearPrefill removes this key.
        if (completedAt <= 0L) return null
        // Past the age-out window (1 hour): discard instead of prefilling a
        // stale Location/Network.
        if (nowMillis - completedAt > PREFILL_WINDOW_MS) {
            // Expired entries are removed so later calls return at the first check. A stored time
            // ahead of nowMillis gives a negative age and still prefills.
            clearPrefill()
            return null
        }
        val location = prefs.getString(KEY_LAST_LOCATION, "").orEmpty()
        val network = prefs.getString(KEY_LAST_NETWORK, "").orEmpty()
        // One of the two may still be empty, and callers get "" for it, never null.
        if (location.isEmpty() && network.isEmpty()) return null
        return location to network
    }

    /** Drop the remembered last location/network. */
    fun clearPrefill() {
        prefs.edit()
            .remove(KEY_LAST_LOCATION)
            .remove(KEY_LAST_NETWORK)
            .remove(KEY_LAST_COMPLETED_AT)
            .apply()
    }

    fun addLocation(value: String?) = addTo(KEY_LOCATION_HISTORY, value)

    fun addNetwork(value: String?) = addTo(KEY_NETWORK_HISTORY, value)

    private fun addTo(key: String, value: String?) {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isEmpty()) return
        val list = readList(key).toMutableList()
        // An existing entry is moved to the front rather than duplicated, so adding "b" to [a, b,
        // c] gives [b, a, c]. Matching is exact and case-sensitive after trimming.
        list.removeAll { it == trimmed }
        list.add(0, trimmed)
        // Drops the oldest entries, so at most HISTORY_CAP (20) remain.
        while (list.size > HISTORY_CAP) list.removeAt(list.size - 1)
        prefs.edit().putString(key, JSONArray(list).toString()).apply()
    }

    private fun readList(key: String): List<String> {
        val raw = prefs.getString(key, null) ?: return emptyList()
        // Unparseable stored JSON reads as an empty history, and the next addTo then overwrites
        // it.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { array.getString(it) }
        }.getOrDefault(emptyList())
    }

    private companion object {
        const val KEY_PRIVACY = "privacy"
        const val KEY_AUTO_UPLOAD = "auto_upload"
        const val KEY_AUTO_STOP_24H = "auto_stop_24h"
        const val KEY_AUTO_STOP_NETWORK_CHANGE = "auto_stop_network_change"
        const val KEY_HEAVY_CONTINUOUS = "heavy_continuous"
        const val KEY_UPDATE_MANIFEST = "update_manifest"
        const val KEY_DISMISSED_UPDATE_BUILD = "dismissed_update_build"
        const val KEY_LOCATION_HISTORY = "location_history"
        const val KEY_NETWORK_HISTORY = "network_history"
        // Prefill state (last completed run's location/network + when it
        // completed, for the PREFILL_WINDOW_MS age-out).
        const val KEY_LAST_LOCATION = "last_location"
        const val KEY_LAST_NETWORK = "last_network"
        const val KEY_LAST_COMPLETED_AT = "last_capture_completed_at"
        const val HISTORY_CAP = 20
        // Age-out: a remembered Location/Network prefills a fresh run only if
        // the last completed run finished within this window (1 hour).
        const val PREFILL_WINDOW_MS = 60L * 60L * 1000L
    }
}
